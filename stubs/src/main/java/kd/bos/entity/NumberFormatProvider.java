// Stand-in for the platform class kd.bos.entity.NumberFormatProvider: number formats of an export (none here).
package kd.bos.entity;

public class NumberFormatProvider {
}
