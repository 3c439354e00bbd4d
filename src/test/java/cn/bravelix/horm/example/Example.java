/*
 * Runs the README walk-through. CommonStarter reads the settings, and the default SqlClient then
 * creates table book and inserts three rows. It queries them as Book beans, as a count and as a
 * page, and shows that a rollback undoes a delete made inside a transaction. start() must run
 * before getDefaultClient().
 */
package cn.bravelix.horm.example;

import cn.bravelix.horm.core.OrmClient;
import cn.bravelix.horm.core.SqlClient;
import cn.bravelix.horm.core.TransactionSupportOrmClient;
import cn.bravelix.horm.core.common.Page;
import cn.bravelix.horm.core.common.Record;
import cn.bravelix.horm.starter.CommonStarter;

import java.math.BigDecimal;
import java.util.List;

/**
 * The README example: starts from h-orm.properties on the class path and runs a few statements.
 */
public class Example {

    /** One row of table book. */
    public static class Book {
        private Long id;
        private String title;
        private BigDecimal price;

        @Override
        public String toString() {
            return "Book{id=" + id + ", title=" + title + ", price=" + price + "}";
        }
    }

    public static void main(String[] args) throws Exception {
        new CommonStarter().start();
        SqlClient client = SqlClient.getDefaultClient();

        client.execute("CREATE TABLE book (id BIGINT AUTO_INCREMENT PRIMARY KEY, title VARCHAR(100), price DECIMAL(8,2))", null);
        // Returns the generated id of the new row, not an update count.
        Object id = client.insertForRetrieval("INSERT INTO book (title, price) VALUES (?, ?)", new Object[]{"Dune", new BigDecimal("9.50")});
        client.update("INSERT INTO book (title, price) VALUES (?, ?), (?, ?)", new Object[]{"Emma", new BigDecimal("7.25"), "Ulysses", new BigDecimal("12.00")});
        System.out.println("generated key: " + id);

        // Only Emma at 7.25 and Dune at 9.50 cost less than 10, so two Books come back, Emma
        // first.
        List<Book> cheap = client.queryList("SELECT * FROM book WHERE price < ? ORDER BY price", new Object[]{10}, Book.class);
        System.out.println("cheaper than 10: " + cheap);

        int count = client.queryFirstForSingleColumn("SELECT COUNT(*) FROM book", null, int.class);
        // Titles sort as Dune, Emma, Ulysses. With page number and size both 2, page 2 holds
        // Ulysses alone and the total page count is 2.
        Page<Record> page = client.queryPage("SELECT title FROM book ORDER BY title", 2, 2, null);
        System.out.println("books: " + count + ", page 2 of " + page.getTotalPage() + ": " + page.getList());

        // The cast assumes the default client also supports transactions. Rolling back leaves all
        // three rows, so the count below prints 3.
        TransactionSupportOrmClient tx = (TransactionSupportOrmClient) client;
        tx.startTransaction();
        client.delete("DELETE FROM book", null);
        tx.rollbackTransaction();
        System.out.println("after rollback: " + client.queryFirstForSingleColumn("SELECT COUNT(*) FROM book", null, int.class) + " books");

        ((OrmClient) client).getConnectionProvider().close();
    }
}
