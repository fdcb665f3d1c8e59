// Stand-in for the platform class kd.bos.form.control.Toolbar: a toolbar whose items fire item clicks.
package kd.bos.form.control;

public class Toolbar extends Control {
}
