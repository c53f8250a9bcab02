/*
 * Kinds of change a sync makes to a resource index: add it, remove it or rewrite it.
 */
package com.mirovio.ctmanager.model.dto;

public enum ResourceOptType {
    CREATE, DELETE, UPDATE
}
