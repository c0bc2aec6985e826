/*
 * Builds the single HbaseTool bean that CacheController uses, from the zookeeper and znode values
 * read from application properties.
 */
package uml.tech.bigdata.servicepointinfocache.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import sunyu.toolkit.hbase.util.HbaseTool;

@Configuration
public class HbaseConfig {
    @Value("${zookeeper}")
    String zookeeper;
    @Value("${znode}")
    String znode;

    @Bean
    public HbaseTool hbaseTool() {
        return new HbaseTool(zookeeper, znode, 10, null);
    }
}
