/*
 * Collects the branches of one #IF chain through setters after construction, and spans the
 * template from the #IF token's start to the #END token's end.
 */
package cn.bravelix.horm.resource.parse;

import java.util.List;

/**
 * #IF(..) [#ELSIF(..)]* [#ELSE] #END, from its #IF to the end of its #END.
 */
final class IfElseBlockNode implements ParsedNode {

    private IFConditionBlock ifConditionBlock;
    /**
     * One entry per #ELSIF; the list given to the setter is stored as it is, not copied.
     */
    private List<ELSIFConditionBlock> elsifConditionBlock;
    /**
     * Stays null unless setElseConditionBlock is called.
     */
    private ELSEConditionBlock elseConditionBlock;
    private ENDConditionBlock endConditionBlock;

    IFConditionBlock getIfConditionBlock() {
        return ifConditionBlock;
    }

    void setIfConditionBlock(IFConditionBlock ifConditionBlock) {
        this.ifConditionBlock = ifConditionBlock;
    }

    List<ELSIFConditionBlock> getElsifConditionBlock() {
        return elsifConditionBlock;
    }

    void setElsifConditionBlock(List<ELSIFConditionBlock> elsifConditionBlock) {
        this.elsifConditionBlock = elsifConditionBlock;
    }

    ELSEConditionBlock getElseConditionBlock() {
        return elseConditionBlock;
    }

    void setElseConditionBlock(ELSEConditionBlock elseConditionBlock) {
        this.elseConditionBlock = elseConditionBlock;
    }

    ENDConditionBlock getEndConditionBlock() {
        return endConditionBlock;
    }

    void setEndConditionBlock(ENDConditionBlock endConditionBlock) {
        this.endConditionBlock = endConditionBlock;
    }

    /**
     * Needs setIfConditionBlock to have been called first, or this throws NullPointerException;
     * getEndIndex likewise needs the END block set.
     */
    @Override
    public int getStartIndex() {
        return ifConditionBlock.getIfToken().getStartIndex();
    }

    @Override
    public int getEndIndex() {
        return endConditionBlock.getEndToken().getEndIndex();
    }
}
