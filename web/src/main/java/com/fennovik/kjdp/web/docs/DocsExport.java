/*
 * Packs API documentation into a zip archive written to a caller's stream. Services are first
 * registered through addSysService or addSysServices, which store them under their service type
 * and keyed by service code. export then copies static files from the classpath "docs" directory.
 * It renders one page per service from the service.html template, and renders index.html last with
 * a navigation tree of every service. The tree's type nodes and service nodes take IDs from one
 * shared counter.
 */
package com.fennovik.kjdp.web.docs;

import com.fennovik.kjdp.commons.utils.CollectionUtils;
import com.fennovik.kjdp.commons.utils.FileUtils;
import com.fennovik.kjdp.commons.utils.LogUtils;
import com.fennovik.kjdp.commons.utils.StringUtils;
import com.fennovik.kjdp.commons.utils.TemplateUtils;
import com.fennovik.kjdp.core.config.service.ServiceConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipOutputStream;

public class DocsExport {

	/**
	 * The constructor creates only the SYS_SERVICE inner map, and both add methods depend on it
	 * already existing. Services are keyed by code, so registering a second service with the same
	 * code replaces the first.
	 */
	private Map<ServiceType, Map<String, ServiceConfig>> serviceConfigs = new HashMap<>();
	private String docTitle;
	private String docVersion;

	public DocsExport() {
		serviceConfigs.put(ServiceType.SYS_SERVICE, new HashMap<>());
	}

	public void addSysService(ServiceConfig serviceConfig) {
		this.serviceConfigs.get(ServiceType.SYS_SERVICE).put(serviceConfig.getServiceCode(), serviceConfig);
	}

	public void addSysServices(Map<String, ServiceConfig> serviceConfig) {
		this.serviceConfigs.get(ServiceType.SYS_SERVICE).putAll(serviceConfig);
	}

	public void export(OutputStream outputStream) throws IOException {
		ZipOutputStream zos = new ZipOutputStream(outputStream);

		String docsPath = FileUtils.getClassPath() + File.separator + "docs";
		String indexFileName = "index.html";
		String serviceFileName = "service.html";

		// Files with an empty extension name are skipped. The two template files are skipped
		// because export renders them itself rather than copying them.
		File[] files = FileUtils.getChildFiles(new File(docsPath), true, (extName, file) -> {
			String fileName = file.getName();
			return !StringUtils.isEmpty(extName) && !fileName.equals(indexFileName)
					&& !fileName.equals(serviceFileName);
		});

		for (File file : files) {
			// The entry path is the part of the absolute path after the docs directory, so
			// ".../docs/css/a.css" becomes "css/a.css".
			String fileZipPath = StringUtils.substringAfterLast(file.getAbsolutePath(), docsPath + File.separator);
			addEntry(zos, fileZipPath, file);
		}

		// 文档首页
		List<Map> serviceNav = new ArrayList<>();
		// IDs run in visiting order. For one type with two services, the type node gets 0 and the
		// services get 1 and 2.
		int nodeId = 0;
		for (ServiceType serviceType : this.serviceConfigs.keySet()) {
			Map<String, ServiceConfig> typeService = this.serviceConfigs.get(serviceType);
			// Services are sorted by code so that page and nav order do not depend on HashMap
			// iteration order.
			List<ServiceConfig> serviceConfigs = CollectionUtils.wrap(CollectionUtils.values(typeService))
					.sort(item -> item.getServiceCode())
					.value();

			// The type takes its ID before its children, so the parent always gets a smaller ID
			// than its services.
			int typeNodeId = nodeId++;

			List<Map> navChildService = new ArrayList<>();
			for (ServiceConfig serviceConfig : serviceConfigs) {
				navChildService.add(CollectionUtils.toMap("ID", nodeId++,
						"SERVICE_CODE", serviceConfig.getServiceCode(),
						"SERVICE_NAME", serviceConfig.getServiceName()));

				String zipFilePath = FileUtils.joinFilePath("services", serviceConfig.getServiceCode() + ".js");
				// Each service becomes "services/<code>.js". Its parameters are sorted on the key
				// 0 for required and 1 for nullable, so required parameters are listed first.
				addEntry(zos, zipFilePath, TemplateUtils.renderFile(
						FileUtils.joinFilePath("docs", serviceFileName),
						CollectionUtils.toMap("SERVICE_CODE", serviceConfig.getServiceCode(),
								"SERVICE_NAME", serviceConfig.getServiceName(),
								"SERVICE_PARAM", CollectionUtils.wrap(serviceConfig.getInputParams())
										.sort(param -> param.isNullable() ? 1 : 0)
										.map((index, inputParameter) -> {
											String dataType = inputParameter.getDataType();
											String description = inputParameter.getFormat();
											// Date and datetime parameters get an empty
											// description instead of their format value.
											if ("date".equals(dataType) || "datetime".equals(dataType)) {
												description = "";
											}

											return CollectionUtils.toMap("PARAM_CODE", inputParameter.getParaCode(),
													"PARAM_TYPE", "0",
													"PARAM_NAME", inputParameter.getParaName(),
													"NULLABLE", inputParameter.isNullable() ? "1" : "0",
													"DATA_TYPE", inputParameter.getDataType(),
													"PARAM_LENGTH", inputParameter.getLength(),
													"DEF_VAL", inputParameter.getDefVal(),
													"DESCRIPTION", description);
										}).value())));
			}

			serviceNav.add(CollectionUtils.toMap("ID", typeNodeId,
					"TITLE", serviceType.getTypeDesc(),
					"CHILDREN", navChildService));
		}

		// Rendered after the loop because the template needs the complete serviceNav tree.
		addEntry(zos,
				indexFileName,
				TemplateUtils.renderFile(FileUtils.joinFilePath("docs", indexFileName),
						CollectionUtils.toMap("DOC_TITLE", docTitle,
								"DOC_VERSION", docVersion,
								"SERVICE_NAV", serviceNav)));

		// Closing finishes the archive; without it, the zip would lack its central directory.
		zos.close();
	}

	private void addEntry(ZipOutputStream outputStream, String path, String content) throws IOException {
		outputStream.putNextEntry(new ZipEntry(path));
		// Rendered text is stored as UTF-8 bytes.
		outputStream.write(content.getBytes("UTF-8"));
		outputStream.closeEntry();
	}

	private void addEntry(ZipOutputStream outputStream, String path, File file) throws IOException {
		outputStream.putNextEntry(new ZipEntry(path));
		copyFile(file, outputStream);
		outputStream.closeEntry();
	}

	/**
	 * Copies in 1024-byte chunks. Open and read errors are logged, not thrown, so export carries
	 * on and the entry may be left empty or partial.
	 */
	public void copyFile(File file, OutputStream outputStream) {
		try (FileInputStream in = new FileInputStream(file)) {
			byte b[] = new byte[1024];
			int len = 0;
			while ((len = in.read(b)) > 0) {
				outputStream.write(b, 0, len);
			}
		} catch (FileNotFoundException e) {
			LogUtils.error(e);
		} catch (IOException e) {
			LogUtils.error(e);
		}
	}

	public enum ServiceType {
		/**
		 * The description is used as the nav TITLE of the type node.
		 */
		SYS_SERVICE("系统服务");

		private String typeDesc;

		ServiceType(String typeDesc) {
			this.typeDesc = typeDesc;
		}

		public String getTypeDesc() {
			return typeDesc;
		}
	}

	public String getDocTitle() {
		return docTitle;
	}

	public void setDocTitle(String docTitle) {
		this.docTitle = docTitle;
	}

	public String getDocVersion() {
		return docVersion;
	}

	public void setDocVersion(String docVersion) {
		this.docVersion = docVersion;
	}
}
