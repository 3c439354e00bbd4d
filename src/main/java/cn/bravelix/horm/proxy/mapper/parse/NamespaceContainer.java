package cn.bravelix.horm.proxy.mapper.parse;

import cn.bravelix.horm.config.ParseSqlType;
import cn.bravelix.horm.core.DynamicClient;
import cn.bravelix.horm.exception.HORMException;
import cn.bravelix.horm.resource.io.Resources;
import cn.bravelix.horm.util.StrKit;
import cn.bravelix.horm.util.Tuple;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Enum with no constants: holds the SQL items of each mapper interface, read from the XML file of
 * the same name beside it on the class path (com/x/UserMapper.xml for com.x.UserMapper):
 *
 * <pre>
 * &lt;mapper datasource="ds2"&gt;
 *   &lt;select id="findById"&gt;select * from user where id = #{id}&lt;/select&gt;
 *   &lt;insert id="add" retrieval="true" parse-sql-type="aviator"&gt;...&lt;/insert&gt;
 * &lt;/mapper&gt;
 * </pre>
 *
 * Elements are select, insert, update, delete and execute; id is the method name; a file without
 * datasource runs on the default datasource.
 */
public enum NamespaceContainer {
	;

	private record Namespace(String datasource, Map<String, SqlItem> sqlItems) {
	}

	private static final Map<Class<?>, Namespace> namespaces = new ConcurrentHashMap<>();

	/**
	 * (0) the interface name, (1) the SqlItem of the method, (2) the datasource name. An interface
	 * without a loaded file or a method without an item throws HORMException.
	 */
	public static Tuple getMapper(Class<?> mapperInterface, String methodName) {
		Namespace namespace = namespaces.get(mapperInterface);
		if (namespace == null) {
			throw new HORMException("no mapper file loaded for " + mapperInterface.getName());
		}
		SqlItem sqlItem = namespace.sqlItems().get(methodName);
		if (sqlItem == null) {
			throw new HORMException("no SQL item '" + methodName + "' in the mapper file of " + mapperInterface.getName());
		}
		return Tuple.apply(mapperInterface.getName(), sqlItem, namespace.datasource());
	}

	/**
	 * Reads (or reads again) the mapper file of the interface.
	 */
	public static void load(Class<?> mapperInterface) {
		String path = mapperInterface.getName().replace('.', '/') + ".xml";
		try (InputStream in = Resources.getResourceAsStream(path)) {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
			if (!"mapper".equals(root.getTagName())) {
				throw new HORMException("root element of " + path + " is not <mapper>");
			}
			String datasource = root.getAttribute("datasource").trim();
			Map<String, SqlItem> sqlItems = new HashMap<>();
			NodeList nodes = root.getChildNodes();
			for (int i = 0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					SqlItem sqlItem = readSqlItem((Element) node, path);
					if (sqlItems.put(sqlItem.getId(), sqlItem) != null) {
						throw new HORMException("duplicate id '" + sqlItem.getId() + "' in " + path);
					}
				}
			}
			namespaces.put(mapperInterface, new Namespace(datasource.isEmpty() ? DynamicClient.DEFAULT_DATASOURCE_NAME : datasource, sqlItems));
		} catch (IOException | ParserConfigurationException | SAXException e) {
			throw new HORMException("can not load mapper file " + path, e);
		}
	}

	private static SqlItem readSqlItem(Element element, String path) {
		SqlType sqlType;
		try {
			sqlType = SqlType.valueOf(element.getTagName());
		} catch (IllegalArgumentException e) {
			throw new HORMException("unknown element <" + element.getTagName() + "> in " + path);
		}
		String id = element.getAttribute("id").trim();
		if (id.isEmpty()) {
			throw new HORMException("<" + sqlType + "> without id in " + path);
		}
		String type = element.getAttribute("parse-sql-type").trim();
		ParseSqlType parseSqlType = null;
		for (ParseSqlType t : ParseSqlType.values()) {
			if (StrKit.isBlank(type) ? t == ParseSqlType.SYSTEM : t.getType().equalsIgnoreCase(type)) {
				parseSqlType = t;
			}
		}
		if (parseSqlType == null) {
			throw new HORMException("unknown parse-sql-type '" + type + "' in " + path);
		}
		boolean retrieval = Boolean.parseBoolean(element.getAttribute("retrieval").trim());
		return new SqlItem(id, sqlType, element.getTextContent().trim(), retrieval, parseSqlType);
	}
}
