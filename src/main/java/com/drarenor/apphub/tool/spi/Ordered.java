/*
 * Smaller getOrder values sort first; implementations without it count as 10000.
 */
package com.drarenor.apphub.tool.spi;

public interface Ordered {

    int HIGHEST_PRECEDENCE = Integer.MIN_VALUE;
    int LOWEST_PRECEDENCE = Integer.MAX_VALUE;
    int DEFAULT_PRECEDENCE = 10000;
    int getOrder();
}
