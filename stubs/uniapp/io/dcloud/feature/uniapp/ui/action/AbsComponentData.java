// Stand-in for the uni-app host SDK, which no registry serves: the data the page gives a component.
package io.dcloud.feature.uniapp.ui.action;

public class AbsComponentData {
}
