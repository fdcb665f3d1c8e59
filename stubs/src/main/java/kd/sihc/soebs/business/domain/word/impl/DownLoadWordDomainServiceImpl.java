// Stand-in for the product-layer class kd.sihc.soebs.business.domain.word.impl.DownLoadWordDomainServiceImpl: finds a print template's word template and writes word files to the temp file cache.
package kd.sihc.soebs.business.domain.word.impl;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soebs.business.domain.word.bo.DownLoadWordBO;
import kd.sihc.soebs.common.enums.BizScenarioEnum;

public class DownLoadWordDomainServiceImpl {
    /** The enabled word template of a print template (of a dispatch template when issuing documents) in a scenario: its id and the fields it fills; null when none. */
    public Pair<Long, List<String>> queryTpl(BizScenarioEnum scenario, Long printTemplateId) {
        DynamicObject tpl = new HRBaseServiceHelper("soebs_wordfiletmp").queryOne("id, mapfields",
            new QFilter[] {new QFilter(scenario == BizScenarioEnum.ISSUE_DOCUMENT ? "tempmanage.id" : "bosprinttemplate.id",
                "=", printTemplateId),
                new QFilter("bizscenario", "=", scenario.getCode()), new QFilter("enable", "=", "1")});
        if (tpl == null) {
            return null;
        }
        List<String> fields = new ArrayList<>();
        for (String f : tpl.getString("mapfields").split(",")) {
            if (!f.trim().isEmpty()) {
                fields.add(f.trim());
            }
        }
        return Pair.of(tpl.getLong("id"), fields);
    }

    /** Writes each file (template fields filled with the values) and gives its name and download url. */
    public List<Map<String, Object>> downLoadFile(List<DownLoadWordBO> params) {
        List<Map<String, Object>> results = new ArrayList<>();
        for (DownLoadWordBO bo : params) {
            StringBuilder text = new StringBuilder(bo.getWordTpl().getString("name")).append('\n');
            bo.getData().forEach((k, v) -> text.append(k).append(": ").append(v == null ? "" : v).append('\n'));
            byte[] bytes = text.toString().getBytes(StandardCharsets.UTF_8);
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(bo.getFileName(),
                new ByteArrayInputStream(bytes), 7200);
            Map<String, Object> r = new HashMap<>();
            r.put("name", bo.getFileName());
            r.put("url", url);
            r.put("code", kd.sihc.soebs.common.enums.DownLoadResultEnum.SUCCESS.getCode());
            r.put("data", new kd.sihc.soebs.business.domain.word.bo.DownLoadResultBO(url, bytes.length));
            results.add(r);
        }
        return results;
    }
}
