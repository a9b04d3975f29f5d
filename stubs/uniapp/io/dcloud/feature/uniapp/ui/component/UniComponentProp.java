// Stand-in for the uni-app host SDK, which no registry serves: binds a component property that the page sets.
package io.dcloud.feature.uniapp.ui.component;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface UniComponentProp {
    String name();
}
