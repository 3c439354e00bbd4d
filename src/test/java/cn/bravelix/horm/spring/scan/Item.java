/*
 * Model mapped to table item, with id and name properties read and written through getters and
 * setters.
 */
package cn.bravelix.horm.spring.scan;

import cn.bravelix.horm.model.anno.Model;
import cn.bravelix.horm.model.anno.Table;

@Model
@Table("item")
public class Item {
	private Long id;
	private String name;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
