// Stand-in for the platform's package-data listener of a grid: formats a cell as the grid packages a row.
package kd.bos.form.control.events;

import kd.bos.entity.datamodel.events.PackageDataEvent;

public interface PackageDataListener {
    void packageData(PackageDataEvent e);
}
