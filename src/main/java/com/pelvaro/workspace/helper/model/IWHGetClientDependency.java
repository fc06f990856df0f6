package com.pelvaro.workspace.helper.model;

/**
 * Handed to WHModule.init by the client app.
 */
public interface IWHGetClientDependency {
    IWHClientDependency getWHGetClientDependency();
}
