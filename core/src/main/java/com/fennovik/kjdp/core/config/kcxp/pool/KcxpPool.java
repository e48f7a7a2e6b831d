/*
 * Keeps a bounded pool of KcxpDriver connections to a KCBP server. Setters supply the connect
 * options and KcxpPoolProerties; initSetUp then parses the sizes and calls init, which
 * pre-connects minPoolSize drivers and schedules a periodic scan. getDriver hands out an idle
 * queued driver or connects a new one while under maxPoolSize, retrying every 10 ms for up to 3 s.
 * release requeues or discards it. Connect failures or dead drivers mark the pool halted. scan
 * later tests the primary option and, on success, drops idle drivers and marks the pool alive.
 */
package com.fennovik.kjdp.core.config.kcxp.pool;

import com.fennovik.kcbpcli.tagKCBPConnectOptionEx;
import com.fennovik.kjdp.commons.utils.LogUtils;
import com.fennovik.kjdp.core.config.kcxp.driver.IDriver;
import com.fennovik.kjdp.core.config.kcxp.driver.KcxpDriver;
import com.fennovik.kjdp.core.config.kcxp.model.KcxpPoolProerties;
import com.fennovik.kjdp.transport.utils.DescriptiveThreadFactory;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class KcxpPool {

	/**
	 * Pause in ms between retries when the pool is full, and the total ms a getKcxpDriver call may
	 * keep retrying.
	 */
	private static final long SLEEP_TIME = 10L;
	private static final long GET_CONNECT_TIME_OUT = 3000L;
	/** 超时间参数 */
	private int timeout = 30;
	/** 当前使用的连接配置（0 或 1） */
	private int currentPool = 0;
	/** 最小连接池数参数 */
	private int minPoolSize = 0;
	/** 最大连接池数参数 */
	private int maxPoolSize = 0;
	/** 请求间隔时间 */
	private int delayTime = 30;
	/** 系统号 */
	private String sysId = "0000";
	/**
	 * Delay in ms between scans; init reads it, so setInterval must come before init.
	 */
	private int interval = 20000;
	/**
	 * In seconds: newKcxpDriver compares it, multiplied by 1000, against elapsed ms.
	 */
	private int connectTimeout = 5;

	/**
	 * Counts drivers created and not yet discarded: maxDriverPermit increments it, and connect
	 * failure or discard decrements it. Both counters stay null until init.
	 */
	private AtomicInteger limitEnforcer = null;
	/**
	 * Captures maxPoolSize at init; a later setMaxPoolSize does not change the limit.
	 */
	private AtomicInteger maxDrivers = null;

	private volatile AtomicBoolean isPoolHalt = new AtomicBoolean(false);

	/**
	 * Idle drivers only: pre-connected ones from addKcxp and ones returned through release.
	 */
	private ConcurrentLinkedQueue<KcxpDriver> kcxpDrivers;

	private KcxpPoolProerties kcxpPoolProerties;
	private tagKCBPConnectOptionEx connectOption;
	private tagKCBPConnectOptionEx connectOption1;
	
	/**
	 * Static and shared by every pool instance; each init call adds one more scan task to it.
	 */
	private final static ScheduledExecutorService poolCheckingScheduler = new ScheduledThreadPoolExecutor(2,
			new DescriptiveThreadFactory("Kcxp_Pool_Checking_Task", true));
	
	public KcxpPool() {
	}

	/**
	 * 初始化
	 */
	public void init() {
		// 初始化计数器
		limitEnforcer = new AtomicInteger();
		// 初始化最大连接数
		maxDrivers = new AtomicInteger(maxPoolSize);
		kcxpDrivers = new ConcurrentLinkedQueue<KcxpDriver>();
		// With minPoolSize of 0 or less, no driver is created until one is asked for.
		if (minPoolSize > 0) {
			// addKcxp stops at the first failed connect, so the pool may start with fewer than
			// minPoolSize drivers.
			if (addKcxp(minPoolSize)) {
				LogUtils.info("[POOL] Kcxp pool initial success." + connectionOptionToString());
				LogUtils.info("[POOL] - Create connection success, connection size=" + getPoolSize());
			}
		}
		// Only an empty pool that should hold drivers is logged as a failure. A partly filled pool
		// logs neither message.
		if (minPoolSize > 0 && kcxpDrivers.size() == 0) {
			LogUtils.error("[POOL] - Kcxp pool initial failure." + connectionOptionToString());
		}
		poolCheckingScheduler.scheduleWithFixedDelay(new KcxpPoolConnectionCheckingTask(), interval, interval,
				TimeUnit.MILLISECONDS);
	}

	public IDriver getDriver() {
		return getKcxpDriver(System.currentTimeMillis());
	}

	/**
	 * Each retry recurses with the original firstTimeMillis, so the 3000 ms budget covers the
	 * whole call. With 10 ms sleeps, that is roughly 300 retries at most. On timeout it logs and
	 * returns null.
	 */
	public KcxpDriver getKcxpDriver(long firstTimeMillis) {
		long startTimeMillis = System.currentTimeMillis();
		KcxpDriver kcxpDriver = null;
		// When halted, returns a fresh claimed driver, but only if the primary option connects.
		// Otherwise it falls through to the normal path.
		if (isPoolHalt() && testConnection()) {
			kcxpDriver = createKcxpDriver();
			if (null != kcxpDriver) {
				claimDriver(kcxpDriver);
			}
			return kcxpDriver;
		}
		try {
			if ((startTimeMillis - firstTimeMillis) >= GET_CONNECT_TIME_OUT) {
				throw new TimeoutException("Kcxp connection pool get connection time out.");
			}
			kcxpDriver = getConnection();
			if (null != kcxpDriver) {
				return kcxpDriver;
			}
			// If the new connect fails, newKcxpDriver has already given the permit back. null is
			// returned without retrying.
			if (maxDriverPermit()) {
				kcxpDriver = newKcxpDriver(startTimeMillis);
				if (null != kcxpDriver) {
					claimDriver(kcxpDriver);
				}
				return kcxpDriver;
			} else {
				Thread.sleep(SLEEP_TIME);
				return getKcxpDriver(firstTimeMillis);
			}
		} catch (TimeoutException e) {
			LogUtils.warn(e);
			LogUtils.warn("[POOL] - Connect timeout." + e.getLocalizedMessage());
		} catch (InterruptedException e) {
			LogUtils.error(e);
			LogUtils.error("[POOL] - Get kcxp driver error." + e.getLocalizedMessage());
		}
		return kcxpDriver;
	}

	/**
	 * 以 CAS 方式占用一个连接名额，超过最大连接数时返回 false
	 */
	private boolean maxDriverPermit() {
		// Retries only when another thread changed the count between get and compareAndSet.
		// Example: max 5, count 5 gives 6 > 5 and returns false.
		int currentValue;
		int newValue;
		do {
			currentValue = limitEnforcer.get();
			newValue = currentValue + 1;
			int maxAllowedDrivers = maxDrivers.get();
			if (newValue > maxAllowedDrivers) {
				return false;
			}
		} while (!limitEnforcer.compareAndSet(currentValue, newValue));
		return true;
	}

	/**
	 * Discards queued drivers whose status is false until it finds a live one. That driver is
	 * returned and claimed only if it is free. It returns null once the queue is empty.
	 */
	private KcxpDriver getConnection() {
		KcxpDriver driver = null;
		while ((driver = kcxpDrivers.poll()) != null) {
			if (!driver.isStatus()) {
				discardDriver(driver);
			} else {
				if (driver.isFree()) {
					claimDriver(driver);
				}
				break;
			}
		}
		return driver;
	}

	/**
	 * The log always shows the primary option's address, whichever option the driver used.
	 */
	private void discardDriver(KcxpDriver driver) {
		driver.disconnDriver();
		onConnectionEviction();
		LogUtils.info("[POOL] - Discard kcxp driver, current pool[" + connectOption.getSzAddress() + "] size: "
				+ limitEnforcer.get());
	}

	private void claimDriver(KcxpDriver driver) {
		driver.claim();
	}

	/**
	 * A driver with false status is discarded and halts the pool. A disconnected but valid one is
	 * only discarded. Any other driver goes back into the queue unclaimed.
	 */
	public void release(KcxpDriver driver) {
		if (null == driver) {
			LogUtils.error("[POOL] - Release kcxp driver error, kcxp driver is null.");
		} else {
			if (!driver.isStatus()) {
				discardDriver(driver);
				setPoolHalt();
			} else {
				if (!driver.isConnected()) {
					discardDriver(driver);
				} else {
					kcxpDrivers.add(driver);
				}
			}
		}
	}

	/**
	 * Connects with connectOption or connectOption1 according to currentPool. On failure it
	 * returns the permit and halts the pool. It throws only if the attempt took at least
	 * connectTimeout*1000 ms (5000 ms with the default 5), otherwise it returns null.
	 */
	private KcxpDriver newKcxpDriver(long startTimeMillis) throws TimeoutException {
		KcxpDriver kcxpDriver = new KcxpDriver();
		String formatter = kcxpPoolProerties.getParamFomatter();
		if (null != formatter) {
			kcxpDriver.setParamFommatter(formatter);
		}
		if (kcxpDriver.connect(currentPool == 0 ? connectOption : connectOption1, connectTimeout, sysId)) {
			kcxpDriver.setKcxpPool(this);
		} else {
			kcxpDriver = null;
			onConnectFailed();
			setPoolHalt();
			long end = System.currentTimeMillis() - startTimeMillis;
			if (end >= (connectTimeout * 1000)) {
				throw new TimeoutException(
						"Kcxp driver connect timeout. Spent time(" + end + ") > " + connectTimeout * 1000);
			}
		}
		return kcxpDriver;
	}

	/**
	 * Drivers are queued without being claimed, ready for getConnection.
	 */
	private boolean addKcxp(int count) {
		KcxpDriver driver = null;
		boolean isSuccess = true;
		for (int i = 0; i < count; i++) {
			driver = createKcxpDriver();
			if (null == driver) {
				isSuccess = false;
				break;
			} else {
				kcxpDrivers.add(driver);
			}
		}
		return isSuccess;
	}

	/**
	 * Returns null both when the limit is reached and when connecting fails or times out; timeouts
	 * are logged, not thrown.
	 */
	public KcxpDriver createKcxpDriver() {
		long currentTime = System.currentTimeMillis();
		KcxpDriver driver = null;
		if (maxDriverPermit()) {
			try {
				driver = newKcxpDriver(currentTime);
			} catch (TimeoutException e) {
				LogUtils.warn("[POOL] - Connect timeout." + e.getLocalizedMessage());
				driver = null;
			}
		}
		return driver;
	}

	private void onConnectFailed() {
		limitEnforcer.decrementAndGet();
	}

	private void onConnectionEviction() {
		limitEnforcer.decrementAndGet();
	}

	/**
	 * Logs the halt even when the flag was already set.
	 */
	public void setPoolHalt() {
		isPoolHalt.compareAndSet(false, true);
		LogUtils.warn("[POOL] - Pool[" + connectOption.getSzAddress() + "] halt.");
	}

	public void setPoolAlive() {
		isPoolHalt.compareAndSet(true, false);
		LogUtils.warn("[POOL] - Pool[" + connectOption.getSzAddress() + "] alive.");
	}

	public int getPoolSize() {
		return limitEnforcer.get();
	}

	public void setMaxPoolSize(int maxPoolSize) {
		this.maxPoolSize = maxPoolSize;
	}

	public void setMinPoolSize(int minPoolSize) {
		this.minPoolSize = minPoolSize;
	}

	public int getDelayTime() {
		return delayTime;
	}

	public void setDelayTime(int delayTime) {
		this.delayTime = delayTime;
	}

	public void setSysId(String sysId) {
		this.sysId = sysId;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public int getTimeout() {
		return timeout;
	}

	public int getConnectTimeout() {
		return connectTimeout;
	}

	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public boolean isPoolHalt() {
		return isPoolHalt.get();
	}

	/**
	 * connectOption and kcxpPoolProerties must be set before this call. setUpProperties runs
	 * before init so that init sees the parsed sizes.
	 */
	public void initSetUp() {
		connectOption.nPort = connectOption.getnPort();
		connectOption.nProtocal = connectOption.getnProtocal();
		setUpProperties();
		init();
	}
	
	public void setInterval(int interval) {
		this.interval = interval;
	}

	public void setKcxpPoolProerties(KcxpPoolProerties kcxpPoolProerties) {
		this.kcxpPoolProerties = kcxpPoolProerties;
	}

	/**
	 * parseInt throws NumberFormatException on null or non-numeric text. connectTimeout is not
	 * taken from these properties.
	 */
	private void setUpProperties() {
		this.timeout = Integer.parseInt(kcxpPoolProerties.getTimeout());
		this.maxPoolSize = Integer.parseInt(kcxpPoolProerties.getMaxPoolSize());
		this.minPoolSize = Integer.parseInt(kcxpPoolProerties.getMinPoolSize());
		this.delayTime = Integer.parseInt(kcxpPoolProerties.getDelayTime());
	}

	public tagKCBPConnectOptionEx getConnectOption() {
		return connectOption;
	}

	public void setConnectOption(tagKCBPConnectOptionEx connectOption) {
		this.connectOption = connectOption;
	}

	public tagKCBPConnectOptionEx getConnectOption1() {
		return connectOption1;
	}

	public void setConnectOption1(tagKCBPConnectOptionEx connectOption1) {
		this.connectOption1 = connectOption1;
	}

	/**
	 * Affects only which option newKcxpDriver uses; testConnection and the logs always use
	 * connectOption.
	 */
	public void toggleCurrentPool(){
		if(currentPool == 0){
			currentPool = 1;
		}else{
			currentPool = 0;
		}
	}
	
	public String connectionOptionToString(){
		return "ConnectionOption [szAddress=" + connectOption.szAddress + ", nPort=" + connectOption.nPort + ", szSendQName="
				+ connectOption.szSendQName + ", szReceiveQName=" + connectOption.szReceiveQName + "]";
	}
	
	/**
	 * Always tests connectOption, whatever currentPool is. Any exception counts as a failure. The
	 * test connection is closed again.
	 */
	private boolean testConnection(){
		KcxpDriver kcxpDriver = new KcxpDriver();
		boolean isConnect = false;
		try{
			isConnect = kcxpDriver.connect(connectOption, connectTimeout, sysId);
		}catch(Exception e){
			isConnect = false;
		}finally{
			kcxpDriver.disconnDriver();
		}
		return isConnect;
	}
	
	/**
	 * 清理方法
	 */
	public synchronized void clean(){
		// Only queued drivers are discarded. Handed-out ones keep their count until released. Each
		// driver is polled, so one a request thread takes at the same time is not discarded too.
		KcxpDriver driver;
		while((driver = kcxpDrivers.poll()) != null){
			discardDriver(driver);
		}
		if(kcxpDrivers.isEmpty()){
			limitEnforcer.addAndGet(0);
		}
	}
	
	/**
	 * 扫描方法
	 */
	public synchronized void scan(){
		if(isPoolHalt()){
			if(testConnection()){
				clean();
				setPoolAlive();
			}
		}
	}
	
	
	/**
	 * Catching every exception keeps scheduleWithFixedDelay running; an exception escaping run
	 * would cancel all later runs.
	 */
	private class KcxpPoolConnectionCheckingTask implements Runnable {

		@Override
		public void run() {
			try {
				KcxpPool.this.scan();
			} catch (Exception e) {
				LogUtils.error(
						"Exception in the kcxp driver cleanup task. This does NOT stop the next schedule of the task. ",
						e);
			}
		}
	}
	
	

}
