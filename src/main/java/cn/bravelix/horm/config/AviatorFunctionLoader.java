/*
 * Registers the framework's nine built-in Aviator functions with the global AviatorEvaluator, then
 * any user classes named in the OrmConfig function-class setting. load must run before SQL
 * templates call these functions by name. User classes are registered after the built-ins. Each
 * user-class failure is logged rather than thrown, so one bad class does not stop the rest.
 */
package cn.bravelix.horm.config;

import cn.bravelix.horm.resource.func.aviator.ForeachAviatorFunction;
import cn.bravelix.horm.resource.func.aviator.ForeachNumberAviatorFunction;
import cn.bravelix.horm.resource.func.aviator.ForeachNumberWithSymbolAviatorFunction;
import cn.bravelix.horm.resource.func.aviator.ForeachStringAviatorFunction;
import cn.bravelix.horm.resource.func.aviator.ForeachStringWithSymbolAviatorFunction;
import cn.bravelix.horm.resource.func.aviator.IncResourceAviatorFunction;
import cn.bravelix.horm.resource.func.aviator.IsNullAviatorFunction;
import cn.bravelix.horm.resource.func.aviator.NotNullAviatorFunction;
import cn.bravelix.horm.resource.func.aviator.PlaceholderParserAviatorFunction;
import cn.bravelix.horm.util.GLog;
import cn.bravelix.horm.util.StrKit;

import com.googlecode.aviator.AviatorEvaluator;
import com.googlecode.aviator.runtime.type.AviatorFunction;

import java.lang.reflect.Modifier;

class AviatorFunctionLoader {

    /**
     * Read only for its comma-separated list of function class names.
     */
    private final OrmConfig ormConfig;

    AviatorFunctionLoader(OrmConfig ormConfig) {
        this.ormConfig = ormConfig;
    }

    void load() {
        AviatorEvaluator.addFunction(new ForeachAviatorFunction());
        AviatorEvaluator.addFunction(new ForeachNumberAviatorFunction());
        AviatorEvaluator.addFunction(new ForeachNumberWithSymbolAviatorFunction());
        AviatorEvaluator.addFunction(new ForeachStringAviatorFunction());
        AviatorEvaluator.addFunction(new ForeachStringWithSymbolAviatorFunction());
        AviatorEvaluator.addFunction(new PlaceholderParserAviatorFunction());
        AviatorEvaluator.addFunction(new IncResourceAviatorFunction());
        AviatorEvaluator.addFunction(new IsNullAviatorFunction());
        AviatorEvaluator.addFunction(new NotNullAviatorFunction());
        loadUserDefindeFunction();
    }

    private void loadUserDefindeFunction() {
        // A blank setting skips user loading entirely; otherwise each comma-separated entry is
        // tried on its own.
        String functioinClass = ormConfig.getFunctionClass();
        if (StrKit.isNotBlank(functioinClass)) {
            // String.split drops trailing empty entries, so "a,b," yields two names, but "a,,b"
            // keeps the empty middle entry, which the single loader logs and skips.
            String[] functionClassArray = functioinClass.split(",");
            for (String fc : functionClassArray) {
                loadUserDefindeFunctionSingle(fc);
            }
        }
    }

    private void loadUserDefindeFunctionSingle(String fc) {
        if (StrKit.isBlank(fc)) {
            GLog.error("function class is empty");
            return;
        }
        String functionClass = fc.trim();
        try {
            Class<?> functionClazz = Class.forName(functionClass);
            int modifiers = functionClazz.getModifiers();
            // Interfaces count as abstract, so they are rejected here along with abstract classes
            // and types that are not AviatorFunctions, before any instantiation is tried.
            if (!(AviatorFunction.class.isAssignableFrom(functionClazz))
                    || Modifier.isAbstract(modifiers)) {
                GLog.warn("invalid function class: {}", functionClazz.getName());
                return;
            }
            // Needs an accessible no-argument constructor; a missing class, instantiation failure
            // or access failure all land in the catch below.
            Object functionObject = functionClazz.newInstance();
            AviatorEvaluator.addFunction((AviatorFunction) functionObject);
            GLog.info("加载函数：{}成功", functionClazz.getName());
        } catch (Exception e) {
            GLog.error("load function error", e);
        }
    }
}
