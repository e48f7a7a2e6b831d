/*
 * Starts the Activiti engine through ProcessEngineFactory on the local PostgreSQL database,
 * deploys the bundled BPMN file and checks the stored names. The factory is reached only through
 * static calls, so initialize must run before deployProcess and the getters.
 */
package com.fennovik.kjdp.activiti;

import static org.junit.Assert.assertEquals;

import com.fennovik.kjdp.activiti.model.ActivitiConfig;

import org.activiti.engine.ProcessEngineConfiguration;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.repository.ProcessDefinition;
import org.junit.Test;

/**
 * Needs the local PostgreSQL database "test"; the engine creates or updates its ACT_ tables.
 */
public class ProcessEngineFactoryTest {

    @Test
    public void engineOnPostgresDeploysShippedProcess() {
        ActivitiConfig config = new ActivitiConfig();
        config.setUrl("jdbc:postgresql://127.0.0.1:5432/test");
        config.setDriverClassName("org.postgresql.Driver");
        config.setUsername("postgres");
        config.setPassword("");
        // DB_SCHEMA_UPDATE_TRUE lets the engine create missing tables or upgrade existing ones at
        // startup.
        config.setDatabaseSchemaUpdate(ProcessEngineConfiguration.DB_SCHEMA_UPDATE_TRUE);
        ProcessEngineFactory.initialize(config);
        try {
            // The first argument becomes the deployment name, which the deployment query below
            // checks.
            ProcessEngineUtils.deployProcess("kjdpTest", "bpmn/kjdp.bpmn");
            RepositoryService repositoryService = ProcessEngineFactory.getRepositoryService();
            ProcessDefinition definition = repositoryService.createProcessDefinitionQuery()
                    .processDefinitionKey("kjdpProcess").latestVersion().singleResult();
            assertEquals("kjdpTest", repositoryService.createDeploymentQuery()
                    .deploymentId(definition.getDeploymentId()).singleResult().getName());
            assertEquals("kjdp流程", definition.getName());
            // A cascading delete removes the deployment together with its runtime and history
            // data, so versions do not pile up across runs.
            repositoryService.deleteDeployment(definition.getDeploymentId(), true);
        } finally {
            // Placed in finally so the engine is closed even when an assertion fails.
            ProcessEngineFactory.getProcessEngine().close();
        }
    }
}
