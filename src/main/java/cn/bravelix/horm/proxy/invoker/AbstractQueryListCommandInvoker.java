/*
 * Holds the class that list results should be mapped into, next to the datasource, SQL and
 * parameters handed to the superclass.
 */
package cn.bravelix.horm.proxy.invoker;

import java.util.Map;

public abstract class AbstractQueryListCommandInvoker extends AbstractCommandInvoker {

	/**
	 * Because of the public setter, this can be replaced after construction.
	 */
	protected Class<?> truelyReturnType;

	public AbstractQueryListCommandInvoker(String truelyDatasource, String sql, Map<String, Object> params, Class<?> truelyReturnType) {
		super(truelyDatasource, sql, params);
		this.truelyReturnType = truelyReturnType;
	}

	public Class<?> getTruelyReturnType() {
		return truelyReturnType;
	}

	public void setTruelyReturnType(Class<?> truelyReturnType) {
		this.truelyReturnType = truelyReturnType;
	}
}
