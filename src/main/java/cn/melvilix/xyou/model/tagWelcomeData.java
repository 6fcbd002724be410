package cn.melvilix.xyou.model;

import java.util.List;

/** The saved welcome picture configs. */
public class tagWelcomeData {

    public List<tagLoginInfor.WelcomeConfig> welcomeCfgList;
}
