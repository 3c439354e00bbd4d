package cn.bravelix.horm.resource.func.aviator;

import cn.bravelix.horm.config.ParseSqlType;
import cn.bravelix.horm.resource.ClasspathSqlResource;
import cn.bravelix.horm.resource.parse.DefaultSqlParser;

import com.googlecode.aviator.runtime.function.AbstractFunction;
import com.googlecode.aviator.runtime.function.FunctionUtils;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorString;

import java.util.Map;

/**
 * inc(path): the text of another Aviator SQL file on the class path, run over the same
 * parameters; its ?{name} markers are bound with the including script's.
 */
public class IncResourceAviatorFunction extends AbstractFunction {

    @Override
    public String getName() {
        return "inc";
    }

    @Override
    public AviatorObject call(final Map<String, Object> env, AviatorObject path) {
        ClasspathSqlResource resource = new ClasspathSqlResource(FunctionUtils.getStringValue(path, env).trim(),
                ParseSqlType.AVIATOR.getType());
        return new AviatorString(new DefaultSqlParser(null).parseSqlPart(resource, env));
    }
}
