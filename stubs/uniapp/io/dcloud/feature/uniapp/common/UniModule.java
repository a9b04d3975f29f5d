// Stand-in for the uni-app host SDK, which no registry serves: the base of a module.
package io.dcloud.feature.uniapp.common;

public class UniModule {
}
