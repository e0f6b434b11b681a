/*
 * Names the run modes a trigger can carry. GLUE_SHELL is the only script, with bash as its command
 * and .sh as its suffix; the other two have neither. match compares the constant name exactly, so
 * "GLUE_GROOVY" matches but the desc "GLUE(Java)" does not, and null or unknown text yields null.
 */
package com.gartenix.slickjob.core.executor.glue;

/**
 * 运行模式
 */
public enum GlueTypeEnum {

    BEAN("BEAN", false, null, null),
    GLUE_GROOVY("GLUE(Java)", false, null, null),
    GLUE_SHELL("GLUE(Shell)", true, "bash", ".sh");

    private final String desc;
    private final boolean isScript;
    private final String cmd;
    private final String suffix;

    GlueTypeEnum(String desc, boolean isScript, String cmd, String suffix) {
        this.desc = desc;
        this.isScript = isScript;
        this.cmd = cmd;
        this.suffix = suffix;
    }

    public String getDesc() {
        return desc;
    }

    public boolean isScript() {
        return isScript;
    }

    public String getCmd() {
        return cmd;
    }

    public String getSuffix() {
        return suffix;
    }

    public static GlueTypeEnum match(String name) {
        for (GlueTypeEnum item : GlueTypeEnum.values()) {
            if (item.name().equals(name)) {
                return item;
            }
        }
        return null;
    }
}
