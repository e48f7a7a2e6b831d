/*
 * Stores an orchestration service script that was uploaded earlier into the temp upload directory,
 * then announces it through the register. saveServiceScript uses isWithinDirectory to check that
 * the named file lies inside that directory. It then reads the file as UTF-8 text, encodes the
 * text into SCRIPT_CODE on the request and hands the request to the insert bex. Only after that
 * does it publish the service code and version on the serviceScript topic.
 */
package com.fennovik.kjdp.biz.atom.frame;

import com.fennovik.kjdp.biz.support.BizAtomMessages;
import com.fennovik.kjdp.commons.utils.CollectionUtils;
import com.fennovik.kjdp.commons.utils.LogUtils;
import com.fennovik.kjdp.commons.utils.ObjectUtils;
import com.fennovik.kjdp.commons.utils.StringUtils;
import com.fennovik.kjdp.core.atom.model.AtomResult;
import com.fennovik.kjdp.core.config.atom.AtomClass;
import com.fennovik.kjdp.core.config.atom.AtomMethod;
import com.fennovik.kjdp.core.config.atom.InputParam;
import com.fennovik.kjdp.core.config.atom.InputParams;
import com.fennovik.kjdp.core.model.GenericRequest;
import com.fennovik.kjdp.core.utils.DaoUtils;
import com.fennovik.kjdp.register.KjdpRegister;
import com.fennovik.kjdp.register.RegisterData;
import com.fennovik.kjdp.register.RegisterFactory;
import com.fennovik.kjdp.web.utils.WebUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;

@AtomClass
public class EdgeAtom {

	@SuppressWarnings("unchecked")
	@AtomMethod("kjdp_saveServiceScriptAtom")
	@InputParams({
		@InputParam(para_code = "SERVICE_CODE", para_name = "服务编号", nullable = false, length = 32),
		@InputParam(para_code = "SERVICE_NAME", para_name = "服务名称", nullable = false, length = 256),
		@InputParam(para_code = "SERVICE_DESC", para_name = "服务描述", nullable = false, length = 256),
		@InputParam(para_code = "SERVICE_VERSION", para_name = "服务版本", nullable = false, length = 32),
		@InputParam(para_code = "ACTIVE", para_name = "是否启用", nullable = false, length = 1),
		@InputParam(para_code = "FILE_NAME", para_name = "文件名称", nullable = false, length = 256)
	})
	public AtomResult saveServiceScript(GenericRequest request) {
		AtomResult result = new AtomResult();
		
		String uploadPath = WebUtils.getUploadPath("temp");
		String fileName = request.getString("FILE_NAME");
		File file = new File(uploadPath + "/" + fileName);
		
		// The containment check runs before exists, so a FILE_NAME such as ../x that escapes the
		// temp directory fails with the same not-found message without the file being touched.
		if(!isWithinDirectory(new File(uploadPath + "/"), file) || !file.exists()) {
			result.setMessage(BizAtomMessages.BIZ_ATOM_FAIL_MSG, StringUtils.format("编排服务脚本文件[{}]不存在", fileName));
			return result;
		}

		StringBuffer buffer = new StringBuffer();
		FileInputStream fileInputStream = null;
		InputStreamReader reader = null;
		BufferedReader bufferedReader = null;
		
		try {
			fileInputStream = new FileInputStream(file);
			reader = new InputStreamReader(fileInputStream, "UTF-8");
			bufferedReader = new BufferedReader(reader);

			String line = null;
			// Every line, the last one included, gets a CRLF ending, so a file holding a, LF, b is
			// stored as a CRLF b CRLF whatever its original line endings.
			while (!ObjectUtils.isNull(line = bufferedReader.readLine())) {
				buffer.append(line).append("\r\n");
			}	
		} catch (Exception e) {
			LogUtils.error(e);
			result.setMessage(e);
			return result;
		} finally {
			try {
				if(!ObjectUtils.isNull(fileInputStream))   fileInputStream.close();
				if(!ObjectUtils.isNull(reader))            reader.close();
				if(!ObjectUtils.isNull(bufferedReader))    bufferedReader.close();
			} catch(IOException e) {
				LogUtils.error(e);
				result.setMessage(e);
				return result;
			} 
		}

		// The request itself carries all the SERVICE_* fields and the encoded script into the
		// insert.
		request.setParam("SCRIPT_CODE", StringUtils.encode(buffer.toString()));
		DaoUtils.doBexInvoke("kjdp_serviceScriptInsertBex", request);
		
		KjdpRegister register = RegisterFactory.getKjdpRegister();
		// The payload is a map whose service entry is a one-element list holding this service's
		// code and version.
		register.register(new RegisterData("topic", "serviceScript", CollectionUtils.toMap("service",CollectionUtils.toList(
			new Map[]{CollectionUtils.toMap("service", request.getString("SERVICE_CODE"), "version", request.getString("SERVICE_VERSION"))}))
		));
		
		return result;
	}

	/**
	 * Compares canonical paths, which resolve .. segments and symbolic links. The file path must
	 * start with the directory path plus a separator, so /up/temp2/a is not taken as inside
	 * /up/temp.
	 */
	private static boolean isWithinDirectory(File directory, File file) {
		try {
			String basePath = directory.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return filePath.startsWith(prefix);
		} catch (IOException e) {
			// A path that cannot be resolved counts as outside the directory.
			LogUtils.error(e);
			return false;
		}
	}

}
