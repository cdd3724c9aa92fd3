/*
 * A JavaFX Task that, after the default failure handling, logs the exception the task failed with.
 */
package com.dalvadex.client.util;

import javafx.concurrent.Task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class FRTask<V> extends Task<V> {
    private  static final Logger logger = LoggerFactory.getLogger(FRTask.class);

    @Override
    protected void failed() {
        super.failed();
        if(getException () != null ) {
            logger.error("Exception:{}", getException());
        }
    }
}
