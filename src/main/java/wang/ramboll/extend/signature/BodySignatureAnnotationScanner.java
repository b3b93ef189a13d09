/*
 * Collects the request URLs of controller endpoints that carry the BodySignature annotation,
 * either on the controller class or on single handler methods. Classes come from ClassScanUtils
 * for each given package, filtered by the Controller annotation. Each class is handled in one of
 * two branches: a class-level annotation marks every public request-mapped method, and otherwise
 * only the annotated methods count. Class and method paths are joined with one slash between them,
 * and the list keeps scan order with no deduplication.
 */
package wang.ramboll.extend.signature;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

import wang.ramboll.extend.basic.util.ClassScanUtils;
import wang.ramboll.extend.signature.annotation.BodySignature;

public class BodySignatureAnnotationScanner {

    /**
     * Passes on the IOException and ClassNotFoundException of the class scan; with no packages
     * given it returns an empty list.
     */
    public static List<String> scanAllBodySignatureAnnotationMappingUrl(String... controllerPackages) throws IOException, ClassNotFoundException {
        List<Class<?>> classList = new ArrayList<>();
        for (String controllerPackage : controllerPackages) {
            classList.addAll(ClassScanUtils.getAllClassWithAnnotationByPackageName(controllerPackage, Controller.class));
        }
        List<String> result = new ArrayList<>();
        for (Class<?> cls : classList) {
            RequestMapping clsRM = AnnotatedElementUtils.findMergedAnnotation(cls, RequestMapping.class);
            if (cls.isAnnotationPresent(BodySignature.class)) {
                Method[] methods = cls.getMethods();
                if (methods != null && methods.length > 0) {

                    // A class without RequestMapping gives an empty prefix, so method path "list"
                    // yields "/list"; the prefixes in this branch come from value().
                    for (String urlCls : clsRM == null ? new String[]{""} : clsRM.value()) {

                        //统一格式
                        if (urlCls.endsWith("/")) {
                            // Removes one trailing slash, turning "/api/" into "/api", so the join
                            // below adds exactly one separator.
                            urlCls = urlCls.substring(0, urlCls.length() - 1);
                        }

                        for (Method method : methods) {
                            // The merged lookup treats composed annotations such as GetMapping as
                            // RequestMapping, so those methods are included too.
                            if (AnnotatedElementUtils.hasAnnotation(method, RequestMapping.class)) {
                                RequestMapping methodRM = AnnotatedElementUtils.findMergedAnnotation(method, RequestMapping.class);
                                // Falls back to path() when value() is empty; a method with
                                // neither adds no URL.
                                final String[] methodRMPath = methodRM.value().length == 0 ? methodRM.path() : methodRM.value();
                                for (String urlMethod : methodRMPath) {
                                    if (StringUtils.isNotBlank(urlMethod)) {
                                        String url;
                                        if (urlMethod.startsWith("/")) {
                                            url = urlCls + urlMethod;
                                        } else {
                                            url = urlCls + "/" + urlMethod;
                                        }
                                        result.add(url);
                                    } else {
                                        // A blank method path maps to the class prefix plus a
                                        // slash, e.g. "/api/".
                                        result.add(urlCls + "/");
                                    }
                                }
                            }
                        }

                    }
                }
            } else {
                for (Method method : cls.getMethods()) {
                    // The annotation is checked on the method itself, without the merged lookup
                    // used for the mappings.
                    if (method.isAnnotationPresent(BodySignature.class)) {
                        RequestMapping methodRM = AnnotatedElementUtils.findMergedAnnotation(method, RequestMapping.class);
                        final String[] methodRMPath = methodRM.value().length == 0 ? methodRM.path() : methodRM.value();
                        for (String url : methodRMPath) {
                            if (!url.startsWith("/")) {
                                // Method paths get a leading slash, so "save" under class path
                                // "/api/" becomes "/save", then "/api/save" once the class path
                                // loses its trailing slash.
                                url = "/" + url;
                            }
                            if (clsRM != null) {
                                final String[] clsRMPath = clsRM.value().length == 0 ? clsRM.path() : clsRM.value();
                                for (String path : clsRMPath) {
                                    if (path.endsWith("/")) {
                                        path = path.substring(0, path.length() - 1);
                                    }
                                    result.add(path + url);
                                }
                            } else {
                                result.add(url);
                            }

                        }
                    }
                }
            }


        }
        return result;
    }

}
