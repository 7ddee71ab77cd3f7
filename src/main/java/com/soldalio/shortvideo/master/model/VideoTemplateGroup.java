/*
 * Groups video templates under a numeric id and name. It is Serializable, so its items list is
 * serialized along with it.
 */
package com.soldalio.shortvideo.master.model;

import java.io.Serializable;
import java.util.List;

public class VideoTemplateGroup implements Serializable {

    private static final long serialVersionUID = 1L;

    //本地测试分组为 -1
    public int group_id;
    public String group_name;
    public List<VideoTemplateInfo> items;
}
