/*
 * Reports facts about the host: whether the OS is Windows, the host name, and an IPv4 address. The
 * OS check is worked out once when the class loads. The lookup methods log a warning and return an
 * empty string on failure instead of throwing.
 */
package com.fennovik.kjdp.commons.utils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Enumeration;

/**
 *
 * 描述: 系统工具类, 帮助获取服务器的信息, 如: ip地址, 服务器名称等.
 */
public class SystemUtils {

	/**
	 * windows系统.
	 */
	private static final String WINDOWS = "windows";
	/**
	 * 操作系统名称
	 */
	private static String OS_NAME = "";
	static {
		final String osName = System.getProperty("os.name");
		// Throwing here makes the class fail to load, so isWindows never runs with an unknown OS
		// name.
		if (StringUtils.isEmpty(osName)) {
			throw new RuntimeException("没有获取到os.name系统变量.");
		}
		// Only the first seven characters are compared, ignoring case, so any os.name starting
		// with "Windows" sets the flag; shorter names such as "Linux" leave it empty.
		if (osName.length() >= 7 && osName.substring(0, 7).equalsIgnoreCase(WINDOWS)) {
			OS_NAME = WINDOWS;
		}
	}

	private SystemUtils() {
		// 工具类不允许实例化.
	}

	/**
	 * 是否WINDOWS操作系统.
	 * 
	 * @return
	 */
	public static boolean isWindows() {
		return OS_NAME.equalsIgnoreCase(WINDOWS);
	}

	/**
	 * 获取服务器名称.
	 * 
	 * @return
	 */
	public static String getServerName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			LogUtils.warn("获取服务器名称失败");
			LogUtils.warn(e);
			return "";
		}
	}

	
	public static String getServerIp()
	{
		// A null name means no interface is preferred, so every virtual interface is skipped.
		return getServerIp(null);
	}
	
	/**
	 * 获取服务器IP地址. 如果没有获取到则返回为空.
	 * @param name 目标网卡名称
	 * @return
	 */
	public static String getServerIp(String name) {
		try {
			InetAddress candidateAddress = null;
			Enumeration<NetworkInterface> netInterfaces = NetworkInterface.getNetworkInterfaces();
			while (netInterfaces.hasMoreElements()) {
				NetworkInterface ni = netInterfaces.nextElement();
				// Loopback and down interfaces are never scanned. A named interface is matched by
				// a case-insensitive substring of its display name, and the name only lets a
				// virtual interface through; non-matching physical ones are still scanned.
				if (!ni.isLoopback() && ni.isUp()) {
					//是否指定网卡
					final boolean isAppointed = !StringUtils.isEmpty(name) && ni.getDisplayName().toLowerCase().contains(name.toLowerCase());
					//是否虚拟网卡
					final boolean isVirtual = ni.isVirtual() ||  ni.getDisplayName().toLowerCase().contains("vir");
					/*
					 * 不是指定网卡(isAppointed), 而且是虚拟网卡(isVirtual), 则跳过.
					 */
					if (!isAppointed && isVirtual) {
						continue;
					}
					Enumeration<InetAddress> inetAddresses = ni.getInetAddresses();
					while (inetAddresses.hasMoreElements()) {
						InetAddress inetAddress = inetAddresses.nextElement();
						/*
						 * IPv4的非回路地址: 站点本地地址直接返回, 否则记下第一个作为候选地址.
						 */
						if (inetAddress instanceof Inet4Address && !inetAddress.isLoopbackAddress()) {
							// The first site-local IPv4 address wins at once. Otherwise the first
							// other non-loopback IPv4 address is kept, and the local host address
							// is used when none is found.
							if (inetAddress.isSiteLocalAddress()) {  
								return inetAddress.getHostAddress();
							}
							if (candidateAddress == null) {
								candidateAddress = inetAddress;
							}
						}
					}
				}
			}
			//如果没有查到有效的ip地址(isNull(candidateAddress)为true),则使用默认取本机ip地址
			return ObjectUtils.isNull(candidateAddress) ? InetAddress.getLocalHost().getHostAddress() : candidateAddress.getHostAddress();
		} catch (Exception e) {
			// Any failure, including the fallback lookup, ends here and gives an empty string.
			LogUtils.warn("获取服务器地址失败");
			LogUtils.warn(e);
			return "";
		}
	}

}
