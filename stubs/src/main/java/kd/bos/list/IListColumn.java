// Stand-in for the platform interface kd.bos.list.IListColumn: a column of a list, by its field key.
package kd.bos.list;

public interface IListColumn {
    String getListFieldKey();

    void setFixed(boolean fixed);

    boolean isFixed();
}
