package com.galvivo.plugin;

/**
 * The engine side of the bridges: delivers a bridge's JSON answer to targetObject.
 */
public interface ICallEngine {
    void callEngine(String targetObject, String message);
}
