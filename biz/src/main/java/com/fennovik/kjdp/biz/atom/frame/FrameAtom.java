/*
 * Gathers framework-level atoms for client error logging, view configuration lookup, dictionary
 * cache reading and refreshing, and menu level maintenance. Most methods read parameters from the
 * GenericRequest and then either query a registry such as ResourcesConfigurer or CacheUtils, or
 * pass a map to a bex through DaoUtils. refreshClustersCache fans a cache refresh out over REST to
 * each configured cluster node, while refreshCache only touches the local CacheManager.
 * createMenuLvl writes the computed MENU_LVL back into the request it was given.
 */
package com.fennovik.kjdp.biz.atom.frame;

import com.fennovik.kjdp.biz.cache.CacheManager;
import com.fennovik.kjdp.biz.support.BizAtomMessages;
import com.fennovik.kjdp.biz.utils.CacheUtils;
import com.fennovik.kjdp.commons.utils.ArrayUtils;
import com.fennovik.kjdp.commons.utils.CollectionUtils;
import com.fennovik.kjdp.commons.utils.ObjectUtils;
import com.fennovik.kjdp.commons.utils.StringUtils;
import com.fennovik.kjdp.core.atom.model.AtomResult;
import com.fennovik.kjdp.core.business.model.BusinessResult;
import com.fennovik.kjdp.core.config.PropertyConfigurer;
import com.fennovik.kjdp.core.config.ResourcesConfigurer;
import com.fennovik.kjdp.core.config.atom.AtomClass;
import com.fennovik.kjdp.core.config.atom.AtomMethod;
import com.fennovik.kjdp.core.config.atom.InputParam;
import com.fennovik.kjdp.core.config.atom.InputParams;
import com.fennovik.kjdp.core.config.view.ViewConfig;
import com.fennovik.kjdp.core.context.ServiceContext;
import com.fennovik.kjdp.core.model.GenericRequest;
import com.fennovik.kjdp.core.service.model.ServiceRequest;
import com.fennovik.kjdp.core.service.model.ServiceResult;
import com.fennovik.kjdp.core.utils.DaoUtils;
import com.fennovik.kjdp.web.support.RequestContext;
import com.fennovik.kjdp.web.utils.RestUtils;
import com.fennovik.kjdp.web.utils.WebUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@AtomClass
public class FrameAtom {

	@AtomMethod("kjdp_clientLogInsertAtom")
	@InputParams({
		@InputParam(para_code = "URL", para_name = "文件URL", nullable = false, length = 1024),
		@InputParam(para_code = "LINE", para_name = "行编号", nullable = false, data_type = "int"),
		@InputParam(para_code = "COL", para_name = "列编号", nullable = false, data_type = "int"),
		@InputParam(para_code = "MESSAGE", para_name = "错误信息", nullable = false, length = 512),
		@InputParam(para_code = "STACK", para_name = "堆栈信息")
	})
	public AtomResult clientLogInsert(GenericRequest request) {
		AtomResult result = new AtomResult();
		
		// On top of the client-sent fields, the stored log row gets the channel and identity from
		// the service context and the browser user agent from the current web request.
		ServiceContext serviceContext = ServiceContext.getServiceContext();
		request.setParam("CHANNEL", serviceContext.getChannel());
		request.setParam("IDENTITY", serviceContext.getIdentity());
		
		RequestContext requestContext = RequestContext.getRequestContext();
		request.setParam("USER_AGENT", WebUtils.getUserAgent(requestContext.getRequest()).toString());
		
		DaoUtils.doBexInvoke("kjdp_clientLogInsertBex", request);
		return result;
	}
	
	@SuppressWarnings("unchecked")
	@AtomMethod("kjdp_getViewConfigAtom")
	@InputParam(para_code = "VIEW_IDS", para_name = "view编号", nullable = false, length = 128)
	public AtomResult getViewConfig(GenericRequest request) {
		AtomResult result = new AtomResult();
		String[] viewIds = ArrayUtils.split(request.getParam("VIEW_IDS"));
		
		Map<String, Object> viewMap = new HashMap<String, Object>();
		// IDs without a view configuration are skipped silently, so the result map may hold fewer
		// entries than were requested, or none at all.
		for(String viewId : viewIds) {
			ViewConfig viewConfig = ResourcesConfigurer.getViewConfig(viewId);
			if(!ObjectUtils.isNull(viewConfig)) {
				viewMap.put(viewId, viewConfig);
			}
		}
		
		result.addData(viewMap);
		return result;
	}
	
	@SuppressWarnings("unchecked")
	@AtomMethod("kjdp_getCacheAtom")
	@InputParam(para_code = "CACHE_TYPE", para_name = "缓存类型", nullable=false, length=32)
	public AtomResult getCache(GenericRequest request) {
		AtomResult result = new AtomResult();
		
		// CACHE_TYPE selects a dictionary whose keys map to lists of code rows.
		Map<String, List<Map<String, String>>> dictMap = CacheUtils.getCache(request.getParam("CACHE_TYPE"));
		String keyCodes = request.getParam("KEY_CODES");
		if(!StringUtils.isEmpty(keyCodes)) {
			// only the requested keys are returned
			result.addData((Map<String, List<Map<String, String>>>) CollectionUtils.wrap(dictMap).pick(ArrayUtils.split(keyCodes)).value());
		} else {
			// Without KEY_CODES, the whole dictionary of that type is returned.
			result.addData(dictMap);
		}
		return result;
	}
	
	@AtomMethod("kjdp_refreshCacheAtom")
	@InputParam(para_code = "CACHE_TYPE", para_name = "缓存类型", nullable = false, length = 32)
	public AtomResult refreshCache(GenericRequest request) {
		CacheManager.refreshCache(request.getParam("CACHE_TYPE"));
		return new AtomResult();
	}
	
	@AtomMethod("kjdp_refreshClustersCacheAtom")
	@InputParam(para_code = "CACHE_TYPE", para_name = "缓存类型", nullable = false, length = 32)
	public AtomResult refreshClustersCache(GenericRequest request) {
		AtomResult atomResult = new AtomResult();
		
		// Each value configured under web.cache.cluster is used as a node's base URL. With no
		// entries, the loop is skipped and the atom reports success.
		Map<String, String> clusters = PropertyConfigurer.getConfigs("web.cache.cluster");
		
		ServiceRequest serviceRequest = new ServiceRequest();
		serviceRequest.setServiceCode("P0000013");
		serviceRequest.setParams(request.getParams().getMap());
		
		// Nodes are called one after another, and the first failure stops the loop with that
		// node's message. Nodes already called stay refreshed, and later ones are not called.
		for(String key : clusters.keySet()) {
			String url = StringUtils.format("{}/kjdp_rest?services={}&channel=1", clusters.get(key), ArrayUtils.join(RestUtils.getServices(serviceRequest)));
			ServiceResult result = RestUtils.doRestInvoke(url, serviceRequest);
			
			if(!result.isSuccess()) {
				atomResult.setMessage(BizAtomMessages.BIZ_ATOM_FAIL_MSG, result.getMsgText());
				return atomResult;
			}
		}

		return atomResult;
	}
	
	@AtomMethod("kjdp_createMenuLvlAtom")
	@InputParam(para_code = "PAR_MENU", para_name = "父级菜单", nullable = false)
	public AtomResult createMenuLvl(GenericRequest request) {
		// The generic level bex is pointed at the UPM_MENU table and its id, parent and level
		// columns. PAR_MENU defaults to 0 when absent.
		BusinessResult result = DaoUtils.doBexInvoke("kjdp_createLvlSelectBex", CollectionUtils.toMap(
		    "TABLE_NAME","UPM_MENU","ID_FIELD_NAME","MENU_ID","PAR_FIELD_NAME","PAR_MENU","LVL_FIELD_NAME","MENU_LVL","PAR_VAL",request.getParam("PAR_MENU","0")
		));

		String menuLvl = result.getDataMap().getString("LVL");
		
		// An empty LVL means no level could be derived, which the message ties to a parent menu
		// that does not exist.
		if(StringUtils.isEmpty(menuLvl)) {
			return new AtomResult(BizAtomMessages.BIZ_ATOM_FAIL_MSG, "菜单级别生成失败,请检查父级菜单是否存在");
		}
		
		// MENU_LVL is set on the caller's request, so whatever uses this request afterwards sees
		// the level.
		request.setParam("MENU_LVL", menuLvl);
		
		return new AtomResult(result);
	}
	
	@AtomMethod("kjdp_menuMoveAtom")
	@InputParams({
		@InputParam(para_code = "MENU_ID", para_name = "菜单编号", nullable = false, length = 32),
		@InputParam(para_code = "TARGET_PAR_MENU", para_name = "目标父级菜单", nullable = false, length = 32)
	})
	public AtomResult menuMove(GenericRequest request) {
		// The move bex gets the menu table and column names, the menu to move, its new parent, and
		// an optional BEFORE_MENU_ID that defaults to empty.
		BusinessResult result = DaoUtils.doBexInvoke("kjdp_moveLvlSelectBex",CollectionUtils.toMap(
		    "TABLE_NAME","upm_menu","ID_FIELD_NAME","menu_id","PAR_FIELD_NAME","par_menu","LVL_FIELD_NAME","menu_lvl","ID_VAL",request.getParam("MENU_ID"),
		    "TARGET_PAR_VAL",request.getParam("TARGET_PAR_MENU"),"BEFORE_ID_VAL",request.getParam("BEFORE_MENU_ID","")
		));
		// The bex result is wrapped as it is, so its success or failure passes straight to the
		// caller.
		return new AtomResult(result);
	}
}
