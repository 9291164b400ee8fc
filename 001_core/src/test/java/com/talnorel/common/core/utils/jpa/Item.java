/*
 * Test entity whose constructor sets name to "item" plus the id and price to the id, so item 7 has
 * price 7.
 */
package com.talnorel.common.core.utils.jpa;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;

@Entity
public class Item
{
    @Id
    Long id;

    String name;

    String tags;

    Integer price;

    protected Item()
    {
    }

    Item(long id, String tags)
    {
        this.id = id;
        this.name = "item" + id;
        this.tags = tags;
        this.price = (int) id;
    }
}
