package com.dorreto.wjj;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
  public static final class permission {
    /**
     * Generated permission name, kept as the full string value.
     */
    public static final String wjj="getui.permission.GetuiService.com.dorreto.wjj";
  }
}
