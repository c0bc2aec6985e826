/*
 * Starts the Spring Boot application whose components cache HBase point and count queries in
 * Redis.
 */
package uml.tech.bigdata.servicepointinfocache;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class ServicePointInfoCacheApplication {

    public static void main(String[] args) {
        SpringApplication.run(ServicePointInfoCacheApplication.class, args);
    }

}
