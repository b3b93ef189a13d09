package wang.ramboll.extend.basic.util;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.util.ClassUtils;

/**
 * Finds classes under a package that carry a given annotation by scanning the classpath with
 * Spring's component scanner, then loads each match with the default class loader.
 */
public class ClassScanUtils {

    /**
     * The classes under the package (sub-packages too) that carry the annotation, directly or as a meta-annotation.
     */
    public static List<Class<?>> getAllClassWithAnnotationByPackageName(String packageName, Class<? extends Annotation> annotation) throws ClassNotFoundException {
        // Passing false turns off the default @Component filters, so only the filter added below
        // selects classes.
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        // Only class-level annotations match; a class annotated solely on its methods is not
        // returned.
        scanner.addIncludeFilter(new AnnotationTypeFilter(annotation));
        List<Class<?>> result = new ArrayList<>();
        for (BeanDefinition beanDefinition : scanner.findCandidateComponents(packageName)) {
            result.add(ClassUtils.forName(beanDefinition.getBeanClassName(), ClassUtils.getDefaultClassLoader()));
        }
        return result;
    }

}
