/*
 * Starts the Spring Boot application with scheduled methods turned on, and registers every MyBatis
 * mapper interface found under the dao package as a bean.
 */
package com.gartenix.slickjob;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableScheduling
@MapperScan("com.gartenix.slickjob.dao")
public class SlickJobApplication {

	public static void main(String[] args) {
		SpringApplication.run(SlickJobApplication.class, args);
	}

}
