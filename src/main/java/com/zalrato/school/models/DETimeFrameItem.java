/*
 * Named period with an id and start and end dates, exposed through getters, with getName meeting
 * DENamedObject. Nothing in this class assigns the package-private fields.
 */
package com.zalrato.school.models;

import com.zalrato.common.util.DEDate;
import com.zalrato.common.util.DENamedObject;

public class DETimeFrameItem implements DENamedObject {

	int idTimeFrameItem;
	String name;
	
	DEDate startDate;
	DEDate endDate;

	@Override
	public String getName() {
		return name;
	}

	public int getIdTimeFrameItem() {
		return idTimeFrameItem;
	}

	public DEDate getStartDate() {
		return startDate;
	}

	public DEDate getEndDate() {
		return endDate;
	}
	
}
