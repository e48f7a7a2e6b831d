/*
 * Locates the class-path and project root directories, lists files under a directory through a
 * filter, splits names into base and extension, and reads whole files as text. cwd splits the
 * decoded class-path location into segments, getClassPath and getRootPath rejoin them with the
 * platform separator, and getFile tries the root path before the class path. Listing flows from
 * the suffix and filter overloads into one recursive search that collects matches into a shared
 * list.
 */
package com.fennovik.kjdp.commons.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rx.functions.Func2;

@SuppressWarnings("rawtypes")
public class FileUtils {
	
	/**
	 * Regex matching a forward slash or a backslash, used to split paths into segments.
	 */
	private static final String SPLIT_ESCAPE = "/|\\\\";
	
	private FileUtils(){}
	
	private static String[] cwd(){
		// The class-path root comes back as a URL path, which is decoded before being split into
		// segments.
		String classPath = StringUtils.decode(StringUtils.class.getClassLoader().getResource("").getPath());
		String[] pathArr = classPath.split(SPLIT_ESCAPE);
		if(SystemUtils.isWindows() && !ArrayUtils.isEmpty(pathArr) && StringUtils.isEmpty(pathArr[0])){
			//windows系统下,解码后的路径类似于"/C/resources/"
			pathArr = Arrays.copyOfRange(pathArr, 1, pathArr.length);
		}
		if(SystemUtils.isWindows() && !ArrayUtils.isEmpty(pathArr) && StringUtils.isEmpty(pathArr[pathArr.length-1])){
			//windows系统下,解码后的路径类似于"/C/resources/"
			pathArr = Arrays.copyOfRange(pathArr, 0, pathArr.length-1);
		}
		return pathArr;
	}
	
	/**
	 * 获取ClassPath(编译后为*.class的文件所在目录)
	 */
	public static String getClassPath(){
		return StringUtils.join(cwd(), File.separator);
	}
	
	/**
	 * 获取项目的根目录
	 * */
	public static String getRootPath(){
		String[] cwdArr = cwd();
		// Drops the last segment: segments a, b and classes join to a and b with the platform
		// separator.
		return StringUtils.join(Arrays.copyOfRange(cwdArr, 0, cwdArr.length-1),File.separator);
	}
	
	/**
	 * 获取指定目录下的所有文件
	 * */
	public static File[] getChildFiles(String path, String suffix){
		return getChildFiles(path,false,suffix);
	}
	
	public static File[] getChildFiles(File file, String suffix){
		return getChildFiles(file, false,suffix);
	}
	
	public static File[] getChildFiles(String path,boolean isDeep,String suffix){
		return getChildFiles(new File(path), isDeep, suffix);
	}
	
	public static File[] getChildFiles(File file,boolean isDeep,String suffix){
		// suffix is a comma-separated list such as "java,xml", compared with extensions that lack
		// the dot, and "*" accepts every entry. Directories and files without an extension reach
		// the filter with an empty string.
		final String[] suffixArr = suffix.split(",");
		return getChildFiles(file, isDeep, (fileName,f)->
			{ return "*".equals(suffix) || ArrayUtils.contains(suffixArr,fileName);}
		);
	}
	
	public static File[] getChildFiles(File file,boolean isDeep,Func2<String,File,Boolean> fileFilter){
		List<File> files = new ArrayList<>();
		// A missing path yields an empty array rather than null.
		if(!file.exists()){
			return new File[0];
		}
		searchChildFiles(file, isDeep, fileFilter,files);
		return files.toArray(new File[files.size()]);
	}
	
	private static void searchChildFiles(File root,Boolean isDeep,Func2<String,File,Boolean> fileFilter,List<File> suitFiles){
		File[] fs;
		// A plain file given as the root is tested against the filter itself.
		if(!root.isDirectory()){
			fs = new File[]{root};
		}else{
			fs = root.listFiles();
		}
		// listFiles gives null for a directory that cannot be read: it adds nothing.
		if(fs == null){
			return;
		}
		for(int i=0;i<fs.length;i++){
			if(fs[i].isFile()){
				String suffix = getExtName(fs[i]);
				if(fileFilter.call(suffix, fs[i])){
					suitFiles.add(fs[i]);
				}
			}else{ //除了file外,目录等也能通过匹配
				if(fileFilter.call("",fs[i])){
					suitFiles.add(fs[i]);
				}
				// Subdirectories are searched only when isDeep is set; otherwise only the root's
				// direct children are reported.
				if(isDeep) searchChildFiles(fs[i], isDeep, fileFilter,suitFiles);
			}
		}
	}
	
	public static String getExtName(File file){
		return getExtName(file.getName());	
	}
	
	public static String getExtName(String fileName){
		// Uses the last dot, so "a.tar.gz" gives "gz" here and "a.tar" from getFileName; a name
		// without a dot gives an empty extension.
		int index = fileName.lastIndexOf(".");
		return index == -1 ? "" : fileName.substring(index+1);
	}
	
	public static String getFileName(File file){
		return getFileName(file.getName());
	}
	
	public static String getFileName(String fileName){
		int index = fileName.lastIndexOf(".");
		return index == -1 ? fileName : fileName.substring(0, index);
	}
	
	public static String fixFilePath(String filePath){
		if(StringUtils.isEmpty(filePath)) {
			return filePath;
		}else {
			// Both slash kinds are normalised, e.g. a/b\c becomes a, b and c joined with
			// File.separator.
			return StringUtils.join(filePath.split("[/|\\\\]"),File.separator);
		}
	}

	public static File getFile(String relativePath) {
		// The root path is tried first; when nothing exists there, the class-path file is returned
		// whether or not it exists.
		File file = new File(getRootPath() +"/"+ relativePath);
		if(!file.exists()) {
			file = new File(getClassPath()+"/"+relativePath);
		}
		return file;
	}

	public static String joinFilePath(String... dirOrFile) {
		return StringUtils.join(dirOrFile, File.separator);
		
	}
	
	/**
	 * 默认字符编码：UTF-8
	 * */
	public static String readFile(String filePath) {
		return readFile(filePath,"UTF-8");
	}
	
	public static String readFile(File file) {
		return readFile(file,"UTF-8");
	}
	
	public static String readFile(String filePath,String encoding) {
		return readFile(new File(filePath),encoding);
	}
	
	public static String readFile(File file,String encoding) {
		Long filelength = file.length();
        // The buffer is sized from length(). An open or read failure is logged and thrown, and
        // the file is closed on every path.
        byte[] filecontent = new byte[filelength.intValue()];
        try (FileInputStream in = new FileInputStream(file)) {
            in.read(filecontent);
        } catch (FileNotFoundException e) {
        	LogUtils.error(e);
        	throw new RuntimeException(StringUtils.format("文件[{}]不存在!", file), e);
        } catch (IOException e) {
        	LogUtils.error(e);
        	throw new RuntimeException(StringUtils.format("读取文件[{}]失败!", file), e);
        }
        try {
            // An unknown encoding name is logged and yields an empty string rather than an
            // exception.
            return new String(filecontent, encoding);
        } catch (UnsupportedEncodingException e) {
        	LogUtils.error("The OS does not support {}",encoding);
            return "";
        }
	}
	
}
