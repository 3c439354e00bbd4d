package cn.bravelix.horm.model.strategy;

/**
 * Derives a column name from a field name (and a table name from a class's simple name) where no
 * annotation gives one. Implementations need a no-arg constructor.
 */
public interface Strategy {

    String convert(String name);
}
