/*
 * Life-cycle hooks for data stored in a caller context; CallerContextImpl.destroy calls only
 * destroy.
 */
package com.dalvirio.impl.manager;

/** Data kept in a CallerContext, told of the context's life cycle. */
public interface CallbackData {
  void destroy(CallerContext context);

  void pause(CallerContext context);

  void active(CallerContext context);
}
