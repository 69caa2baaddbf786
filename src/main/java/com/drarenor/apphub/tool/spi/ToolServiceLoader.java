/*
 * Loads the java.util.ServiceLoader implementations of a requested type, skips those listed under
 * spi.disableList in the settings, and returns the rest sorted by Ordered.getOrder. Each
 * implementation class is set up once. Settings go into @InjectSetting fields and methods,
 * SupportToolSetting.apply runs, public @Inject setters receive other implementations through
 * recursive load calls, and then @PostConstruct methods run. The finished instance is pooled by
 * class and returned from later loads in place of the fresh object ServiceLoader creates.
 */
package com.drarenor.apphub.tool.spi;

import com.drarenor.apphub.tool.inject.InjectSetting;
import com.drarenor.apphub.tool.setting.SupportToolSetting;
import com.drarenor.apphub.tool.setting.ToolSettingResolver;
import com.drarenor.apphub.tool.utils.LogBlockIcon;
import com.drarenor.apphub.tool.utils.LogBlockPrinter;

import jakarta.annotation.PostConstruct;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.function.Function;

import javax.inject.Inject;

public class ToolServiceLoader {

    /**
     * SPI type names already loaded once; later loads of the same type skip the caption, disabled
     * and order log lines.
     */
    private final List<String> loadedList = new ArrayList<>();

    /**
     * Maps an SPI interface's class name to the implementation class names to skip, for example
     * a.Foo mapped to [a.FooImpl].
     */
    private final Map<String, List<String>> disableMap;
    private final ToolSettingResolver settingResolver;

    /**
     * Holds one finished instance per implementation class, shared by every load call and by every
     * SPI type that class implements.
     */
    private final Map<Class<?>, Object> instancePool = new HashMap<>();

    public ToolServiceLoader(ToolSettingResolver settingResolver) {
        this.settingResolver = settingResolver;
        // No default is given, so a settings file without spi.disableList makes the constructor
        // throw SettingPathNotFoundException.
        disableMap = settingResolver.get(Map.class, "spi.disableList");
    }

    public <T> List<T> load(Class<T> spiType) {
        return load(spiType, null);
    }

    public <T> List<T> load(Class<T> spiType, Function<T, String> extraInfoProvider) {
        String spiTypeName = spiType.getName();
        List<String> typeDisableList = disableMap.computeIfAbsent(spiTypeName, key -> Collections.emptyList());

        boolean loaded = loadedList.contains(spiTypeName);
        if (!loaded) {
            loadedList.add(spiTypeName);
            LogBlockPrinter.printCaption("[Load SPI] - {}", spiTypeName);
        }

        List<T> result = new ArrayList<>();
        // Each call creates a new ServiceLoader, which makes new provider objects; the pool check
        // below keeps the first set-up instance.
        ServiceLoader<T> loader = ServiceLoader.load(spiType);

        for (T impl : loader) {
            Class<?> implClass = impl.getClass();
            String name = implClass.getName();
            // Matched by exact fully qualified class name. Disabled classes are skipped before the
            // pool check, so they are never set up or pooled.
            if (typeDisableList.contains(name)) {
                if (!loaded) {
                    LogBlockPrinter.printContent(LogBlockIcon.NOTICE, "SPI disabled: {} {}", name, extraInfoProvider == null ? "" : extraInfoProvider.apply(impl));
                }
                continue;
            }

            if (!loaded) {
                String orderString = "";
                int order = Ordered.DEFAULT_PRECEDENCE;
                if (impl instanceof Ordered) {
                    order = ((Ordered) impl).getOrder();
                }
                orderString = " | order=" +  order;
                LogBlockPrinter.printContent(name + "{}{} ", orderString, extraInfoProvider == null ? "" : extraInfoProvider.apply(impl));
            }


            // A class seen before gets its pooled instance back with no further injection, and the
            // fresh object from ServiceLoader is dropped.
            if (instancePool.containsKey(implClass)) {
                result.add((T) instancePool.get(implClass));
                continue;
            }
            // Order matters: setting fields and methods, then apply, then @Inject methods, then
            // @PostConstruct, so @PostConstruct sees every injected value. The instance is pooled
            // before its @Inject methods run, so two SPIs that inject each other get this instance
            // instead of loading each other without end.
            injectSettingField(impl);
            injectSettingMethod(impl);


            if (impl instanceof SupportToolSetting) {
                if (!loaded) {
                    LogBlockPrinter.printContent(2, LogBlockIcon.ITEM, "apply setting...");
                }
                ((SupportToolSetting) impl).apply(settingResolver);
            }
            instancePool.put(implClass, impl);
            injectSPISetMethod(impl);
            invokePostConstruct(impl);

            result.add(impl);
        }

        // The sort is stable, so equal orders keep ServiceLoader order; orders 5, unset and -1
        // come out as -1, 5, unset (10000). Integer.compare avoids the overflow that subtracting
        // MIN_VALUE and MAX_VALUE would cause.
        result.sort((a, b) -> {
            int orderA = (a instanceof Ordered) ? ((Ordered) a).getOrder() : Ordered.DEFAULT_PRECEDENCE;
            int orderB = (b instanceof Ordered) ? ((Ordered) b).getOrder() : Ordered.DEFAULT_PRECEDENCE;
            return Integer.compare(orderA, orderB);
        });

        return result;
    }

    /**
     * Passes the setting found at the annotation's key to the setter, and computes the default
     * only when the key is missing. Only the raw class reaches the resolver, so the element types
     * of a generic target are not known to it.
     */
    private void injectSetting(Object spiInstance, Class<?> type, Type genericType, ThrowingBiConsumer setter, InjectSetting injectSetting, String targetName)  {
        // 從 setting 中取值
        String key = injectSetting.key();
        String defaultValue = injectSetting.defaultValue();
        try {
            Object value = settingResolver.get((Class<Object>) type, key, () -> resolveDefaultValue(type, genericType, defaultValue));
            setter.accept(spiInstance, value);
            LogBlockPrinter.printContent(2, LogBlockIcon.ITEM, "injected setting [{}] -> {} = {}", key, targetName, value);
        } catch (Exception e) {
            throw new RuntimeException("Failed to inject setting into " + targetName, e);
        }
    }

    private void injectSettingField(Object spiInstance) {
        Class<?> clazz = spiInstance.getClass();
        // getDeclaredFields covers only fields declared on the implementation class itself,
        // private ones included, and not inherited fields.
        for (Field field : clazz.getDeclaredFields()) {
            InjectSetting injectSetting = field.getAnnotation(InjectSetting.class);
            if (injectSetting != null) {
                field.setAccessible(true);

                injectSetting(spiInstance, field.getType(), field.getGenericType(), field::set, injectSetting, "Field:" + field.getName());
            }
        }
    }

    private void injectSettingMethod(Object spiInstance) {
        Class<?> clazz = spiInstance.getClass();
        // getMethods lists public methods, inherited ones included, in no particular order;
        // annotated methods without exactly one parameter are ignored.
        for (Method method : clazz.getMethods()) {
            InjectSetting injectSetting = method.getAnnotation(InjectSetting.class);
            if (injectSetting != null && method.getParameterCount() == 1) {
                Class<?> paramType = method.getParameterTypes()[0];
                Type genericType = method.getGenericParameterTypes()[0];
                injectSetting(spiInstance, paramType, genericType, (obj,val) -> method.invoke(obj, val), injectSetting, "Method:" + method.getName());

            }
        }
    }

    /**
     * Turns the annotation's defaultValue text into a value of the target type. Annotation
     * attributes cannot be null, so defaultValue is always a string here.
     */
    private Object resolveDefaultValue(Class<?> type, Type genericType, String defaultValue) {
        // "$empty$" or blank gives an empty list, map or string, 0, false, or a no-arg instance.
        if (InjectSetting.DEFAULT_VALUE_EMPTY.equals(defaultValue) || defaultValue.isBlank()) {
            if (List.class.isAssignableFrom(type)) return Collections.emptyList();
            if (Map.class.isAssignableFrom(type)) return Collections.emptyMap();
            if (type == String.class) return "";
            if (type == Integer.class || type == int.class) return 0;
            if (type == Boolean.class || type == boolean.class) return false;
            if (type == Long.class || type == long.class) return 0L;

            // 預設 fallback：嘗試使用無參數建構子
            try {
                // Other types need an accessible no-arg constructor; Double or Set has none and
                // fails here.
                return type.getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                throw new IllegalArgumentException("Cannot instantiate type: " + type, e);
            }
        }

        if (InjectSetting.DEFAULT_VALUE_NULL.equals(defaultValue)) return null;

        if (List.class.isAssignableFrom(type)) {
            // Comma-separated items are trimmed and blanks dropped, so "a, b,,c" gives [a, b, c].
            // Items stay strings whatever the declared element type, and the list cannot be
            // modified.
            return Arrays.stream(defaultValue.split(","))
                    .map(String::trim)
                    .filter(s -> !s.isEmpty())
                    .toList();
        }

        if (Map.class.isAssignableFrom(type)) {
            Map<String, String> map = new LinkedHashMap<>();
            for (String entry : defaultValue.split(",")) {
                // Limit 2 keeps later equals signs in the value, so x=1, y=a=b, z gives {x=1,
                // y=a=b}; z has no equals sign and is dropped.
                String[] kv = entry.split("=", 2);
                if (kv.length == 2) {
                    map.put(kv[0].trim(), kv[1].trim());
                }
            }
            return map;
        }

        return convert(defaultValue, type);
    }



    /**
     * Parses a default for the four scalar types. Integer.parseInt and Long.parseLong throw on
     * text like abc, while Boolean.parseBoolean gives false for anything but true in any letter
     * case.
     */
    private Object convert(String value, Class<?> targetType) {
        if (targetType == String.class) return value;
        if (targetType == Integer.class || targetType == int.class) return Integer.parseInt(value);
        if (targetType == Boolean.class || targetType == boolean.class) return Boolean.parseBoolean(value);
        if (targetType == Long.class || targetType == long.class) return Long.parseLong(value);

        throw new IllegalArgumentException("Unsupported defaultValue type: " + targetType);
    }




    private Object injectSPISetMethod(Object spiInstance) {
        Class<?> clazz = spiInstance.getClass();
        for (Method method : clazz.getMethods()) {
            if (Modifier.isPublic(method.getModifiers()) && method.isAnnotationPresent(Inject.class)) {
                if (method.getParameterCount() == 1) {
                    Class<?> paramType = method.getParameterTypes()[0];
                    Type genericType = method.getGenericParameterTypes()[0];

                    try {
                        Object injectValue = resolveInjectValue(paramType, genericType);
                        if (injectValue != null) {
                            method.invoke(spiInstance, injectValue);
                            LogBlockPrinter.printContent(2, LogBlockIcon.ITEM, "injected {} into Method:{}", genericType == null ? paramType.getSimpleName() : genericType, method.getName());
                        }
                    } catch (Exception e) {
                        throw new RuntimeException("Failed to inject via " + method, e);
                    }
                }
            }
        }
        return spiInstance;
    }

    private Object resolveInjectValue(Class<?> paramType, Type genericType) {
        // A List<X> parameter receives all enabled X implementations sorted by order. That list is
        // injected even when empty. List<X<Y>> uses raw X, and a wildcard or type variable yields
        // null.
        if (List.class.isAssignableFrom(paramType) && genericType instanceof ParameterizedType pt) {
            Type actualType = pt.getActualTypeArguments()[0];
            Class<?> targetClass = null;

            if (actualType instanceof ParameterizedType inner && inner.getRawType() instanceof Class<?> raw) {
                targetClass = raw;
            } else if (actualType instanceof Class<?> raw) {
                targetClass = raw;
            }

            if (targetClass != null) {
                return load(targetClass, null);
            }

            return null;
        }

        // Any other parameter, including a raw List, gets the lowest-order implementation of its
        // type, or null when none is enabled.
        List<?> list = load(paramType, null);
        return list.isEmpty() ? null : list.get(0);
    }


    private Object invokePostConstruct(Object spiInstance) {
        Class<?> clazz = spiInstance.getClass();

        for (Method method : clazz.getMethods()) {
            if (Modifier.isPublic(method.getModifiers()) && method.isAnnotationPresent(PostConstruct.class)) {
                if (method.getParameterCount() > 0) {
                    LogBlockPrinter.printContent(2, LogBlockIcon.WARNING, "@PostConstruct method {} has parameters, skipping (only no-arg methods are supported)", method.getName());
                    continue;
                }

                try {
                    method.invoke(spiInstance);
                    LogBlockPrinter.printContent(2, LogBlockIcon.ITEM, "@PostConstruct method {} invoked!", method.getName());
                } catch (Exception e) {
                    throw new RuntimeException("Failed to invoke @PostConstruct method: " + method, e);
                }
            }
        }

        return spiInstance;
    }

    /**
     * Like BiConsumer but allowed to throw checked exceptions, so Field.set and Method.invoke can
     * be passed as setters.
     */
    @FunctionalInterface
    public interface ThrowingBiConsumer<T, U> {
        void accept(T t, U u) throws Exception;
    }

}
