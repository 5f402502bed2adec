/*
 * Category record whose accessors, equality and toString come from Lombok's @Data.
 */
package com.drarivia.app.classes;

import lombok.Data;

@Data
public class Category {

    private String id;
    private String name;
    private Boolean isLeaf;
    private int level;
    private boolean isHeader;
}
