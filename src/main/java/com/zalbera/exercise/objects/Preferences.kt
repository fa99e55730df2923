package com.zalbera.exercise.objects

/**
 * If an entry's name or ordinal is used as a stored key, renaming or reordering entries loses
 * values saved earlier.
 */
enum class Preferences {

    USER_WORKSPACE_DATABASE,        //用户自定义学习文件路径
    USER_WORKSPACE_DATABASE_SET,    //用户是否设置学习文件路径
    SYSTEM_DOWNLOAD_SERVICE,        //系统 下载服务ID

    PROFESSOR_MODE,                 //设置 - 是否开启教授模式
    WEBDAV_SERVER,                  //webdav 地址
    WEBDAV_USER_NAME,               //webdav 用户名
    WEBDAV_PASSWORD,                //webdav 访问密码

    DEVELOPER,                      // 开发者模式
    DEVELOPER_SHUATI_LOGCAT,        // 刷题 loadworker logcat
    LIB_UPDATE_DEBUG,               // 是否启用离线更新

    UE_VERTICAL,                    // 无尽之旅 - 是否开启无尽模式
    UE_SMOOTH,                      // 无尽之旅 - 是否开启底部滑动
    UE_PADDING_LEFT,                // 无尽之旅 - 左
    UE_PADDING_RIGHT,               // 无尽之旅 - 右
    UE_PADDING_UP,                  // 无尽之旅 - 上
    UE_PADDING_BOTTOM,              // 无尽之旅 - 下
    UE_TIME,                        // 无尽之旅 - 游戏时间

    UE_GIVE_ME_STAR,                // 无尽之旅 - 是否已经给予我五星

    APP_LAUNCH_TIMES,               //主界面启动次数
}
