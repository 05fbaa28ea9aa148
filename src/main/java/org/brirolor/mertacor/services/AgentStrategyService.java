/*
 * An empty Spring service that the core's scan of this package picks up.
 */
package org.brirolor.mertacor.services;

import org.springframework.stereotype.Service;

@Service
public class AgentStrategyService {
}
