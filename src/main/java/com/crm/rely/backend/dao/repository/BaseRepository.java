/*
 * Shared JPA repository base with Long ids; @NoRepositoryBean keeps Spring from creating a bean
 * for it directly.
 */
package com.crm.rely.backend.dao.repository;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.repository.NoRepositoryBean;

@NoRepositoryBean
public interface BaseRepository<T> extends JpaRepository<T, Long> {
}
