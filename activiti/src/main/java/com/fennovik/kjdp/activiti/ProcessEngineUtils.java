/*
 * Deploys one classpath BPMN resource under a given name through the shared engine's repository
 * service, so ProcessEngineFactory.initialize must run first.
 */
package com.fennovik.kjdp.activiti;

public class ProcessEngineUtils {

	public static void deployProcess(String bpmName, String relativeBpmPath) {
			ProcessEngineFactory.getRepositoryService()
				.createDeployment()
				.name(bpmName)
				.addClasspathResource(relativeBpmPath)
				.deploy();
	}
	
	public void startTask() {
		
	}
	
	public void completeTask() {
		
	}
}
