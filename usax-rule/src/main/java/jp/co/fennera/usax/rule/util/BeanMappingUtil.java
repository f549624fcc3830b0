/*
 * Copies values between a DataBeanIF and an ordinary object by reflection, steered by annotations
 * on the object's public methods. response pushes bean values into MappingSetter methods, choosing
 * the typed bean getter from the setter's single parameter type. mapping pulls values from
 * MappingGetter methods into the bean with setObject. In both directions the annotation's value is
 * the bean key, and getMarkedMethod supplies the annotated methods.
 */
package jp.co.fennera.usax.rule.util;

import java.io.File;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import jp.co.fennera.usax.USAXAnnotations;
import jp.co.fennera.usax.rule.RuleException;
import jp.co.fennera.usax.rule.bean.DataBeanIF;
import jp.co.fennera.usax.util.common.Values;

public class BeanMappingUtil {
    /**
     * Reads the key named by each MappingSetter annotation from pmBean and passes it to that
     * setter on pmObje. The parameter type must equal a listed class exactly, so a primitive int
     * or a java.util.Date parameter falls to the unsupported branch.
     */
    public static void response(DataBeanIF pmBean, Object pmObje)
            throws RuleException {
        for (Method tmp : getMarkedMethod(pmObje.getClass(),
                USAXAnnotations.MappingSetter.class)) {
            for (Annotation annotation : tmp.getAnnotations()) {
                if (annotation instanceof USAXAnnotations.MappingSetter) {
                    String name = ((USAXAnnotations.MappingSetter) annotation).value();
                    Class<?>[] parm = tmp.getParameterTypes();
                    // A wrong parameter count is thrown outside the try, so it reaches the caller
                    // with this message.
                    if (parm == null || parm.length != 1) {
                        throw new RuleException(
                                "[未対応]データ移送先のSetterメソッドの引数が対応しません(引数は１つであるべき)");
                    }
                    try {
                        if (parm[0].equals(String.class)) {
                            tmp.invoke(pmObje, pmBean.getString(name));
                        } else if (parm[0].equals(BigDecimal.class)) {
                            tmp.invoke(pmObje, pmBean.getDecimal(name));
                        } else if (parm[0].equals(Integer.class)) {
                            tmp.invoke(pmObje, pmBean.getInteger(name));
                        } else if (parm[0].equals(Boolean.class)) {
                            tmp.invoke(pmObje, pmBean.getBoolean(name));
                        } else if (parm[0].equals(Timestamp.class)) {
                            tmp.invoke(pmObje, pmBean.getDateTime(name));
                        } else if (parm[0].equals(Date.class)) {
                            tmp.invoke(pmObje, pmBean.getDate(name));
                        } else if (parm[0].equals(Time.class)) {
                            tmp.invoke(pmObje, pmBean.getTime(name));
                        } else if (parm[0].equals(byte[].class)) {
                            tmp.invoke(pmObje, pmBean.getByte(name));
                        } else if (parm[0].equals(Values.BValue.class)) {
                            tmp.invoke(pmObje, pmBean.getBlob(name));
                        } else if (parm[0].equals(Values.CValue.class)) {
                            tmp.invoke(pmObje, pmBean.getClob(name));
                        } else if (parm[0].equals(File.class)) {
                            tmp.invoke(pmObje, pmBean.getBlob(name).getFile());
                        } else if (parm[0].equals(Object.class)) {
                            tmp.invoke(pmObje, pmBean.getObject(name));
                        } else {
                            throw new UnsupportedOperationException("未対応のデータ型 - "
                                    + parm[0].getName());
                        }
                    } catch (Exception ex) {
                        throw new RuleException("データ移送に失敗 - " + name + " -> "
                                + tmp.getName());
                    }
                }
            }
        }
    }

    /**
     * Invokes every MappingGetter method with no arguments and stores its raw return value under
     * the annotation's key; a marked method that takes parameters fails in invoke and is reported
     * as a RuleException.
     */
    public static void mapping(DataBeanIF pmBean, Object pmObje)
            throws RuleException {
        for (Method tmp : getMarkedMethod(pmObje.getClass(),
                USAXAnnotations.MappingGetter.class)) {
            for (Annotation annotation : tmp.getAnnotations()) {
                if (annotation instanceof USAXAnnotations.MappingGetter) {
                    String name = ((USAXAnnotations.MappingGetter) annotation).value();
                    try {
                        pmBean.setObject(name, tmp.invoke(pmObje));
                    } catch (Exception ex) {
                        throw new RuleException(
                                "データ移送に失敗 - " + tmp.getName() + " -> " + name);
                    }
                }
            }
        }
    }

    /**
     * Copies the raw object under each key from pmBase into pmBean, in array order, with no type
     * conversion.
     */
    public static void copy(DataBeanIF pmBase, DataBeanIF pmBean,
            String[] pmKeys) throws RuleException {
        for (String key : pmKeys) {
            pmBean.setObject(key, pmBase.getObject(key));
        }
    }

    /**
     * Collects the public methods of the class, inherited ones included, that carry an annotation
     * whose type equals pmType exactly; Class.getMethods returns them in no particular order, so
     * mapped methods run in no guaranteed sequence.
     */
    private static Method[] getMarkedMethod(Class<?> pmObje, Class<?> pmType) {
        List<Method> list = new ArrayList<>();
        for (Method method : pmObje.getMethods()) {
            for (Annotation annotation : method.getAnnotations()) {
                if (annotation.annotationType().equals(pmType)) {
                    list.add(method);
                }
            }
        }
        return list.toArray(new Method[0]);
    }
}
