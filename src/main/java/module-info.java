/**
 * Only the org.veltaro package is exported; the internal dispatchers stay hidden.
 */
module eventbus {
  requires java.logging;
  exports org.veltaro;
}
