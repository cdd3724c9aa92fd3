// Stand-in for the maker's library com.dalvadex.common: gives code outside Spring the beans of the
// application context (this bean is found by the client's component scan).
package com.dalvadex.common.util;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
public class SpringContextHolder implements ApplicationContextAware {

    private static volatile ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext context) throws BeansException {
        applicationContext = context;
    }

    public static <T> T getBean(Class<T> type) {
        if (applicationContext == null) {
            throw new IllegalStateException("the Spring context has not started");
        }
        return applicationContext.getBean(type);
    }
}
