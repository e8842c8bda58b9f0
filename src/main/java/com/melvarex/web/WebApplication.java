package com.melvarex.web;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class WebApplication {

    /**
     * Boot entry point; component scanning starts from com.melvarex.web.
     */
    public static void main(String[] args) {
        SpringApplication.run(WebApplication.class, args);
    }
}
