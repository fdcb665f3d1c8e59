/*
 * Before the application home opens, this plugin reads the "soecadm" application's metadata and
 * then its business application metadata. It sets the menu whose form number is
 * "soebs_intopoolperson" to match the pool status from BakParamConfigService. If that menu's
 * visibility changed, it recomputes its parent menu from the parent's visible children, then
 * recomputes the grandparent from its visible children, and saves the metadata. Flags and element
 * holders are atomic objects because the forEach lambdas can only update values held in
 * effectively final locals.
 */
package kd.sihc.soecadm.formplugin.web.home;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.sihc.soebs.business.domain.config.BakParamConfigService;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;

/**
 * @Description：初始化应用首页
 */
public class AppHomePlugin extends HRDataBaseEdit {
    private static final Log logger = LogFactory.getLog(AppHomePlugin.class);

    @Override
    public void preOpenForm(PreOpenFormEventArgs preOpenFormEventArgs) {
        super.preOpenForm(preOpenFormEventArgs);
        // load target app metadata
        AppMetadata targetAppMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById("soecadm", false);
        // With no cached metadata for "soecadm" the menus are left untouched and nothing is saved.
        if (targetAppMeta == null) {
            return;
        }
        String bizAppId = targetAppMeta.getBizappId();
        // The menus changed and saved below belong to this business application metadata, not to
        // the cached app metadata.
        AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataById(bizAppId);
        if (appMetadata == null) {
            return;
        }
        List<AppMenuElement> appMenus = appMetadata.getAppMenus();
        if (CollectionUtils.isEmpty(appMenus)) {
            return;
        }
        logger.info("AppHomePlugin appMenus.size():{}", appMenus.size());

        // pool status
        BakParamConfigService bakParamConfigService = ServiceFactory.getService(BakParamConfigService.class);
        // true:有效 false:无效
        boolean movePoolStatus = bakParamConfigService.getMovePoolStatus();

        // 菜单栏是否修改标识
        AtomicBoolean changeFlag = new AtomicBoolean(false);
        // 干部纳入处理池 菜单一级ID
        AtomicReference<String> levelOneParentId = new AtomicReference<>();

        // 按处理池状态设置菜单可见性，记录其上级菜单ID
        appMenus.forEach(appMenuElement -> {
            // Visibility is stored as the strings "true" and "false", so the pool status is turned
            // into one of those strings before comparing.
            if ("soebs_intopoolperson".equals(appMenuElement.getFormNumber())) {
                logger.info("AppHomePlugin soebs_intopoolperson " + "movePoolStatus:{} appMenuElement.getVisible():{}", movePoolStatus, appMenuElement.getVisible());
                String visible = movePoolStatus ? "true" : "false";
                // Only a real change records the parent ID and raises the flag; if several menus
                // share this form number and differ, the last one's parent wins.
                if (!appMenuElement.getVisible().equals(visible)) {
                    appMenuElement.setVisible(visible);
                    // 需要更新菜单
                    levelOneParentId.set(appMenuElement.getParentId());
                    changeFlag.set(true);
                }
            }
        });

        // When the visibility already matched, the later passes and the save are skipped entirely.
        if (changeFlag.get()) {
            // 第一次遍历，在第一重目录下 可见的节点数
            AtomicInteger visibleCount = new AtomicInteger();
            // 第二次遍历，在第二重目录下 可见的节点数
            AtomicInteger visibleRootCount = new AtomicInteger();
            // 上级菜单与顶级菜单
            AtomicReference<AppMenuElement> parentMenuElement = new AtomicReference<>();
            AtomicReference<AppMenuElement> rootMenuElement = new AtomicReference<>();
            // 处理变更后的菜单变量
            appMenus.forEach(appMenuElement -> {
                // Counts visible siblings under the recorded parent, including the menu just
                // changed. Example: the pool menu is set to "false" and its only sibling is
                // "false", so the count is 0 and the parent is hidden.
                if (levelOneParentId.get().equals(appMenuElement.getParentId()) && appMenuElement.getVisible().equals("true")) {
                    visibleCount.getAndIncrement();
                } else if (levelOneParentId.get().equals(appMenuElement.getId())) {
                    // 第一次遍历，记录上级菜单
                    parentMenuElement.set(appMenuElement);
                }
            });
            // The parent's visibility is derived only from its children's count, so a parent
            // hidden earlier becomes visible again once any child is visible.
            AppMenuElement parentMenuElt = parentMenuElement.get();
            if (visibleCount.get() == 0) {
                parentMenuElt.setVisible("false");
            } else {
                parentMenuElt.setVisible("true");
            }
            // 更新顶级菜单 是否可见
            appMenus.forEach(indexItem -> {
                // Same count one level up: visible menus that share the parent's own parent,
                // including the parent whose visibility was just set, decide the top-level menu.
                if (parentMenuElt.getParentId().equals(indexItem.getParentId()) && indexItem.getVisible().equals("true")) {
                    visibleRootCount.getAndIncrement();
                } else if (parentMenuElt.getParentId().equals(indexItem.getId())) {
                    // 第二次遍历，记录顶级菜单
                    rootMenuElement.set(indexItem);
                }
            });
            AppMenuElement rootMenuElt = rootMenuElement.get();
            if (visibleRootCount.get() == 0) {
                rootMenuElt.setVisible("false");
            } else {
                rootMenuElt.setVisible("true");
            }
            // save
            logger.info("AppHomePlugin save appMetadata");

            // log
            appMenus.forEach(appMenuElement -> {
                // Logs the changed pool menu as JSON so the saved state can be compared with the
                // pool status.
                if ("soebs_intopoolperson".equals(appMenuElement.getFormNumber())) {
                    logger.info("AppHomePlugin appMenuElement:{}", SerializationUtils.toJsonString(appMenuElement));
                }
            });

            // Persists the edited menus; the returned map is only logged and never checked.
            Map<String, Object> objectMap = AppMetaServiceHelper.save(appMetadata);
            logger.info("AppHomePlugin save appMetadata return:{}", objectMap);
        }
    }
}
