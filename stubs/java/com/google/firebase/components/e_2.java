package com.google.firebase.components;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the component library's container (a piece of a library that no registry serves
 * under this name): resolves types to the instances of the components it holds, making each
 * instance once, on first request. A factory is handed a view of the container that gives out
 * only the dependencies its component declares.
 */
public class e_2 {

    private final List<d_2<?>> components;
    private final Map<d_2<?>, Object> instances;
    private final Set<q> allowed;

    public e_2(List<d_2<?>> components) {
        this(components, new HashMap<>(), null);
    }

    private e_2(List<d_2<?>> components, Map<d_2<?>, Object> instances, Set<q> allowed) {
        this.components = components;
        this.instances = instances;
        this.allowed = allowed;
    }

    /**
     * The one instance of the type.
     */
    public <T> T a(Class<T> type) {
        checkDeclared(type, false);
        for (d_2<?> component : components) {
            if (!component.set && component.type == type) {
                return type.cast(instance(component));
            }
        }
        throw new IllegalArgumentException("No component provides " + type.getName());
    }

    /**
     * All instances given into the type; empty when there are none.
     */
    public <T> Set<T> b(Class<T> type) {
        checkDeclared(type, true);
        Set<T> result = new HashSet<>();
        for (d_2<?> component : components) {
            if (component.set && component.type == type) {
                result.add(type.cast(instance(component)));
            }
        }
        return result;
    }

    private void checkDeclared(Class<?> type, boolean set) {
        if (allowed == null) {
            return;
        }
        for (q dependency : allowed) {
            if (dependency.type == type && dependency.set == set) {
                return;
            }
        }
        throw new IllegalArgumentException("Undeclared dependency " + type.getName());
    }

    private Object instance(d_2<?> component) {
        synchronized (instances) {
            Object instance = instances.get(component);
            if (instance == null) {
                instance = component.factory.a(new e_2(components, instances, component.dependencies));
                instances.put(component, instance);
            }
            return instance;
        }
    }
}
