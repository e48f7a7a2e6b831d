/*
 * Exposes list, add, update and delete operations on Activiti process models as atoms, each taking
 * a GenericRequest and returning an AtomResult. Every method fetches the RepositoryService from
 * ProcessEngineFactory on each call, so no state is kept between calls. The list and add atoms use
 * the same parameter names, and MODEL_DESCRIPTION maps to the model's meta info in both
 * directions. A listed row's MODEL_ID can therefore be fed straight back into the update or delete
 * atom.
 */
package com.fennovik.kjdp.biz.atom.frame;

import com.fennovik.kjdp.activiti.ProcessEngineFactory;
import com.fennovik.kjdp.biz.support.BizAtomMessages;
import com.fennovik.kjdp.commons.utils.CollectionUtils;
import com.fennovik.kjdp.commons.utils.ObjectUtils;
import com.fennovik.kjdp.commons.utils.StringUtils;
import com.fennovik.kjdp.core.atom.model.AtomResult;
import com.fennovik.kjdp.core.config.atom.AtomClass;
import com.fennovik.kjdp.core.config.atom.AtomMethod;
import com.fennovik.kjdp.core.config.atom.InputParam;
import com.fennovik.kjdp.core.config.atom.InputParams;
import com.fennovik.kjdp.core.model.GenericRequest;

import java.util.List;

import org.activiti.engine.RepositoryService;
import org.activiti.engine.repository.Model;
import org.activiti.engine.repository.ModelQuery;

@AtomClass
public class ActivitiAtom {
	
	@SuppressWarnings("unchecked")
	@AtomMethod("kjdp_getActivitiModelAtom")
	@InputParams({
		@InputParam(para_code = "MODEL_NAME", para_name = "模型名称", nullable = true, length = 32),
		@InputParam(para_code = "MODEL_KEY", para_name = "模型键名", nullable = true, length = 64)
	})
	public AtomResult getActivitiModel(GenericRequest request) {
		AtomResult result = new AtomResult();
		String modelKey  = request.getParam("MODEL_KEY");
		String modelName = request.getParam("MODEL_NAME");
		// With no paging parameters, the defaults return the first 99999 models.
		int pageNum  = request.getParam("PAGE_NUM", 1);
		int pageSize = request.getParam("PAGE_SIZE", 99999);
		
		RepositoryService repositoryService = ProcessEngineFactory.getRepositoryService();
		ModelQuery modelQuery = repositoryService.createModelQuery();
		
		// MODEL_KEY filters by exact key. MODEL_NAME below is wrapped in percent signs for a
		// substring match, so a name of order matches a model named sales order flow.
		if(!StringUtils.isEmpty(modelKey)) {
			modelQuery = modelQuery.modelKey(modelKey);
		}
		
		if(!StringUtils.isEmpty(modelName)) {
			modelQuery = modelQuery.modelNameLike("%"+modelName+"%");
		}
		
		// Pages are one-based: PAGE_NUM 3 with PAGE_SIZE 20 gives startIndex 40, so models 41
		// through 60 are returned.
		int startIndex = (pageNum-1)*pageSize;
		List<Model> modelList = modelQuery.listPage(startIndex, pageSize);
		// Each model becomes a map carrying the same keys the update atom reads, plus the times
		// and the version.
		result.setDataList(CollectionUtils.map(modelList, (index, item) -> {
			return CollectionUtils.toMap(
				"MODEL_ID",    item.getId(),
				"MODEL_KEY",   item.getKey(),
				"MODEL_NAME",  item.getName(),
				"CREATE_TIME", item.getCreateTime(),
				"MODEL_DESCRIPTION", item.getMetaInfo(),
				"UPDATE_TIME", item.getLastUpdateTime(),
				"VERSION", item.getVersion()
			);
		}));
		
		return result;
	}
	
	@SuppressWarnings("unchecked")
	@AtomMethod("kjdp_addActivitiModelAtom")
	@InputParams({
		@InputParam(para_code = "MODEL_NAME", para_name = "模型名称", nullable = false, length = 32),
		@InputParam(para_code = "MODEL_KEY",  para_name = "模型键名", nullable = false, length = 64)
	})
	public AtomResult addActivitiModel(GenericRequest request) {
		AtomResult result = new AtomResult();
		
		RepositoryService repositoryService = ProcessEngineFactory.getRepositoryService();
		
		String modelName = request.getParam("MODEL_NAME");
		String modelKey = request.getParam("MODEL_KEY");
		String metaInfo = request.getParam("MODEL_DESCRIPTION");
		String deploymentId = request.getParam("DEPLOYMENT_ID");
		
		// The new model has no id until saveModel stores it, which is why MODEL_ID is read only
		// after the save.
		Model model = repositoryService.newModel();
		model.setKey(modelKey);
		model.setMetaInfo(metaInfo);
		model.setDeploymentId(deploymentId);
		model.setName(modelName);
		
		repositoryService.saveModel(model);
		
		result.addData(CollectionUtils.toMap("MODEL_ID", model.getId()));
		return result;
	}
	
	@SuppressWarnings("unchecked")
	@AtomMethod("kjdp_updateActivitiModelAtom")
	@InputParam(para_code = "MODEL_ID", para_name = "模型编号", nullable = false, length = 32)
	public AtomResult updateActivitiModel(GenericRequest request) {
		AtomResult result = new AtomResult();
		
		RepositoryService repositoryService = ProcessEngineFactory.getRepositoryService();
		
		String modelId = request.getParam("MODEL_ID");
		String modelName = request.getParam("MODEL_NAME");
		String modelKey  = request.getParam("MODEL_KEY");
		String metaInfo  = request.getParam("MODEL_DESCRIPTION");
		String deploymentId = request.getParam("DEPLOYMENT_ID");

		Model model = repositoryService.getModel(modelId);
		
		// An unknown id ends the call with a failure message, and nothing is saved.
		if(ObjectUtils.isNull(model)) {
			result.setMessage(BizAtomMessages.BIZ_ATOM_FAIL_MSG, "无效的模型编号");
			return result;
		}
		
		// Only parameters that ObjectUtils.isNull does not reject overwrite fields, so a partial
		// request leaves the other stored values unchanged.
		if(!ObjectUtils.isNull(metaInfo)) {
			model.setMetaInfo(metaInfo);
		}
		
		if(!ObjectUtils.isNull(modelKey)) {
			model.setKey(modelKey);
		}
		
		if(!ObjectUtils.isNull(deploymentId)) {
			model.setDeploymentId(deploymentId);
		}
		
		if(!ObjectUtils.isNull(modelName)) {
			model.setName(modelName);
		}
		
		repositoryService.saveModel(model);
		
		return result;
	}
	
	@AtomMethod("kjdp_deleteActivitiModelAtom")
	@InputParam(para_code = "MODEL_ID", para_name = "模型编号", nullable = false, length = 32)
	public AtomResult deleteActivitiModel(GenericRequest request) {
		AtomResult result = new AtomResult();
		
		RepositoryService repositoryService = ProcessEngineFactory.getRepositoryService();
		String modelId = request.getParam("MODEL_ID");
		
		// The id goes straight to the repository with no lookup first, and the returned result
		// carries no data.
		repositoryService.deleteModel(modelId);
		
		return result;
	}
}
