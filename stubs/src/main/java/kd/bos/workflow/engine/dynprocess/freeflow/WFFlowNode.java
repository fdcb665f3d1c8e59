// Stand-in for the platform class kd.bos.workflow.engine.dynprocess.freeflow.WFFlowNode: a node of a flow snapshot with its next nodes.
package kd.bos.workflow.engine.dynprocess.freeflow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class WFFlowNode {
    private String id;
    private String type;
    private LocaleString name;
    private final List<WFFlowNode> nextNodes = new ArrayList<>();
    private final Map<String, Object> extProps = new HashMap<>();

    public WFFlowNode(String id, String type, String name) {
        this.id = id;
        this.type = type;
        this.name = new LocaleString(name);
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public LocaleString getName() {
        return name;
    }

    public List<WFFlowNode> getNextNodes() {
        return nextNodes;
    }

    public Map<String, Object> getExtProps() {
        return extProps;
    }
}
