// Stand-in for LiteOrm's @PrimaryKey annotation: marks the field that is the table's PRIMARY KEY.
// The stand-in ORM only supports keys assigned by the caller (BY_MYSELF); AUTO_INCREMENT is kept for the enum's shape.
package com.litesuits.orm.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
	AssignType value();

	enum AssignType {
		BY_MYSELF, AUTO_INCREMENT
	}
}
