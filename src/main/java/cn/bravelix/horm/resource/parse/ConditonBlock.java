package cn.bravelix.horm.resource.parse;

import java.util.ArrayList;
import java.util.List;

/**
 * One branch of an #IF ... #END block with the nodes nested in its body.
 */
abstract class ConditonBlock {

    private final List<ParsedNode> nodes = new ArrayList<>();

    private IfElseBlockNode ifElseBlockNode;

    void addParsedNode(ParsedNode node) {
        nodes.add(node);
    }

    List<ParsedNode> getNodes() {
        return nodes;
    }

    IfElseBlockNode getIfElseBlockNode() {
        return ifElseBlockNode;
    }

    void setIfElseBlockNode(IfElseBlockNode ifElseBlockNode) {
        this.ifElseBlockNode = ifElseBlockNode;
    }
}
