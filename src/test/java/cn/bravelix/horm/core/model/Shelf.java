/*
 * A scanned model whose naming strategy records each name it converts in SEEN and returns the name
 * unchanged. A test can therefore tell when, and how often, the metadata was built.
 */
package cn.bravelix.horm.core.model;

import cn.bravelix.horm.model.anno.AttributeColumnMapping;
import cn.bravelix.horm.model.anno.Model;
import cn.bravelix.horm.model.strategy.Strategy;

import java.util.ArrayList;
import java.util.List;

/** A @Model whose naming strategy tells when its metadata is built. */
@Model
@AttributeColumnMapping(strategy = Shelf.SeenStrategy.class)
public class Shelf {

    public static final List<String> SEEN = new ArrayList<>();

    public static class SeenStrategy implements Strategy {
        @Override
        public String convert(String name) {
            SEEN.add(name);
            return name;
        }
    }

    private String label;
}
