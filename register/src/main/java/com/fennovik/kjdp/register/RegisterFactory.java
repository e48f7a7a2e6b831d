/*
 * Static holder for the single process-wide registry client. Callers set a client name and config
 * first, then call initRegister. initRegister maps the name to an implementation class,
 * instantiates it reflectively and hands it the config.
 */
package com.fennovik.kjdp.register;

import com.fennovik.kjdp.commons.utils.CollectionUtils;
import com.fennovik.kjdp.commons.utils.LogUtils;
import com.fennovik.kjdp.commons.utils.StringUtils;

import java.util.Map;

/**
 * 描述：注册中心工厂
 */
public class RegisterFactory {

    private final static  Map<String, String> registerMap;

    private static String clientName;

    private static Map<String,String> config;

    private static KjdpRegister kjdpRegister;

    static {
        // Only the name "zookeeper" is mapped; any other client name makes initRegister log an
        // error and return.
        registerMap = CollectionUtils.toMap("zookeeper",
                "com.fennovik.kjdp.register.zookeeper.impl.ZookeeperRegister");
    }

    public static void initRegister(){
        try{
            if(StringUtils.isEmpty(clientName)||StringUtils.isEmpty(registerMap.get(clientName))){
                LogUtils.error("未正确获取到注册中心实例配置,请检查配置");
                return;
            }
            // Needs a public no-arg constructor. The field is assigned before initialization runs,
            // so if initialization throws, getKjdpRegister returns this uninitialized instance.
            kjdpRegister = (KjdpRegister) Class.forName(registerMap.get(clientName)).newInstance();
            kjdpRegister.initialization(config);
        }catch (Exception e){
            // Errors are logged, not rethrown; callers can only detect failure through
            // getKjdpRegister.
            LogUtils.error("注册中心实例初始化异常",e);
            e.printStackTrace();
        }
    }

    public static String getClientName() {
        return clientName;
    }

    public static void setClientName(String clientName) {
        RegisterFactory.clientName = clientName;
    }

    public static Map<String, String> getConfig() {
        return config;
    }

    public static void setConfig(Map<String, String> config) {
        RegisterFactory.config = config;
    }

    /**
     * Null until initRegister has created an instance.
     */
    public static KjdpRegister getKjdpRegister() {
        return kjdpRegister;
    }
}
