// Stand-in for the platform class kd.bos.metadata.devportal.AppMetadata: an application's metadata (its business app id and menus), read from a stored bos_devportal_bizapp.
package kd.bos.metadata.devportal;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.devportal.AppMenuElement;

public class AppMetadata {
    private final DynamicObject app;
    private final List<AppMenuElement> appMenus = new ArrayList<>();

    public AppMetadata(DynamicObject app) {
        this.app = app;
        for (DynamicObject m : app.getDynamicObjectCollection("menus")) {
            appMenus.add(new AppMenuElement(m.getString("menuid"), m.getString("parentid"), m.getString("formnumber"),
                m.getString("visible")));
        }
    }

    public String getBizappId() {
        return app.getString("bizappid");
    }

    public List<AppMenuElement> getAppMenus() {
        return appMenus;
    }

    /** The stored app with the menus' visibility as they are now. */
    public DynamicObject toStored() {
        for (DynamicObject m : app.getDynamicObjectCollection("menus")) {
            for (AppMenuElement e : appMenus) {
                if (e.getId().equals(m.getString("menuid"))) {
                    m.set("visible", e.getVisible());
                }
            }
        }
        return app;
    }
}
