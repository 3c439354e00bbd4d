package cn.bravelix.horm.springexample;

import cn.bravelix.horm.core.SqlClient;

import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.annotation.Bean;

/**
 * The README example: a Spring Boot application on an in-memory H2 DataSource of Spring, with a
 * command and a mapper interface injected (settings in springexample.properties).
 */
@SpringBootApplication
public class ExampleApplication {

	public static void main(String[] args) {
		new SpringApplicationBuilder(ExampleApplication.class).properties("spring.config.name=springexample").run(args).close();
	}

	@Bean
	CommandLineRunner demo(SqlClient sqlClient, PersonCommand personCommand, PersonMapper personMapper) {
		return args -> {
			sqlClient.execute("CREATE TABLE person(id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(50))", null);
			personMapper.add("Ann");
			personMapper.add("Bob");
			System.out.println("persons: " + personMapper.count() + ", names: " + personCommand.names());
		};
	}
}
