class WSCollection {
  add(value, index) { this.value = value; }
  get(index) { return this.value; }
}
module.exports = new WSCollection();
