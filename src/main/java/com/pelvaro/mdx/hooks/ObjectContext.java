package com.pelvaro.mdx.hooks;

/**
 * A wrapper object that carries its own plugin handler and an object context; PluginAspect reads
 * and writes the two fields through the accessors.
 */
public interface ObjectContext {
    PluginHandler ajc$interFieldGet$com_pelvaro_APIContainment_aspects_PluginAspect$com_pelvaro_mdx_hooks_ObjectContext$handler();

    Object ajc$interFieldGet$com_pelvaro_APIContainment_aspects_PluginAspect$com_pelvaro_mdx_hooks_ObjectContext$obj();

    void ajc$interFieldSet$com_pelvaro_APIContainment_aspects_PluginAspect$com_pelvaro_mdx_hooks_ObjectContext$handler(PluginHandler handler);

    void ajc$interFieldSet$com_pelvaro_APIContainment_aspects_PluginAspect$com_pelvaro_mdx_hooks_ObjectContext$obj(Object obj);

    PluginHandler getHandler(String name);

    void setHandler(String name, PluginHandler ph);

    Object getObjectContext();

    void setObjectContext(Object context);
}
