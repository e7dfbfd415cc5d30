package somo.common.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Groups beans that are published together; the manager hands on each part.
 */
public class CompositeData implements DataBean {

	private static final long serialVersionUID = 1L;

	private final List<DataBean> beans = new ArrayList<DataBean>();

	public void addDataBean(DataBean bean) {
		beans.add(bean);
	}

	List<DataBean> getDataBeans() {
		return beans;
	}

	@Override
	public int getType() {
		return 0;
	}

	@Override
	public boolean merge(ApplicationData applicationData) {
		return true;
	}

	@Override
	public boolean isValid() {
		return true;
	}
}
