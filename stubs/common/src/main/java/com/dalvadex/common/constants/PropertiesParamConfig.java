// Stand-in for the maker's library com.dalvadex.common: the settings of application.yml that the
// library reads (zk.basePath, the base path of the services in ZooKeeper).
package com.dalvadex.common.constants;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

import lombok.Data;

@Data
@Component
@ConfigurationProperties
public class PropertiesParamConfig {

    private Zk zk = new Zk();

    @Data
    public static class Zk {

        private String basePath;
    }
}
